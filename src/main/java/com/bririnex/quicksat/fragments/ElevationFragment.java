/*
 * Shows a live tilt reading for two screens: an elevation screen that compares the phone's pitch
 * with a target elevation, and a mast verticality screen that uses a stored calibration offset.
 * onResume picks the mode and target from the arguments or the active installation, sets up the
 * activity's shared top bar, and registers one listener for the orientation, accelerometer and
 * magnetic sensors; onPause unregisters it. The listener smooths readings with lowPass and
 * classifies how the screen is physically held. At most every 100 ms it calls Update, which turns
 * pitch into an angle, rotates indicators and info text, feeds the ElevationView, and vibrates
 * when the rounded angle equals the rounded target.
 */
package com.bririnex.quicksat.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.Util;
import com.bririnex.quicksat.views.ElevationView;

/**
 * fragment for elevation/mast verticality screens
 */
public class ElevationFragment extends BaseFragment {

    // MEMBERS

    TextView infoText;
    /**
     * Custom view that draws the gauge; Update pushes the angle, the reading text and the portrait
     * or landscape image into it, then invalidates it.
     */
    private ElevationView fElevationView;
    /**
     * Physical orientation, classified in the listener from roll and pitch; Update reads it to
     * choose the visible arrow and the info text rotation. onCreate starts it as PORTRAIT.
     */
    public MatScreenOrientation matScreenOrientation;
    /**
     * Orientation held before the latest reclassification, copied in the listener just before
     * matScreenOrientation may change.
     */
    public MatScreenOrientation prevMatScreeOrientation;
    private View thisView;
    private SensorManager fSensorManager;
    /**
     * Pitch in degrees that Update works from: the smoothed orientation-sensor value, replaced by
     * the accelerometer and magnetometer pitch in elevation mode.
     */
    private float fPitch;
    /**
     * Smoothed magnetic field and accelerometer vectors, fed to SensorManager.getRotationMatrix;
     * lowPass updates them in place, so they start as non-null arrays.
     */
    private float[] fMValues = new float[3];
    private float[] fAValues = new float[3];
    /**
     * Smoothed orientation-sensor values; index 1 becomes fPitch.
     */
    private float[] fValues = new float[3];
    /**
     * Sliding window of the last 30 verticality values for AverageValueVerticality; it starts as
     * zeros, so early averages are pulled toward 0 until 30 values have arrived.
     */
    private float[] fCompassValues = new float[30];
    /**
     * Offset in degrees added to the verticality angle; onResume resets it and each Update reloads
     * it from preferences.
     */
    private float calibrateDeltaValue = 0f;
    /**
     * Target elevation in degrees, from the arguments or the selected emplacement; the vibration
     * checks skip it while it is null.
     */
    private Float elevation;
    private Boolean calledFromPrecautions = false;
    private Boolean calledFromCalculs = false;
    /**
     * True on the elevation screen, false on the mast verticality screen; it decides most branches
     * in onResume and Update.
     */
    private Boolean isElevation = false;
    /**
     * Set by the calibrate button and cleared by the next Update once that Update has stored a new
     * offset.
     */
    private boolean isCalibrateMode = false;
    /**
     * Sensor timestamp in nanoseconds of the last Update; both the 50 ms and the 100 ms gates in
     * the listener measure from it.
     */
    private long fTimeStamp;
    /**
     * Makes the first elevation-mode Update rotate the info text to 270 degrees exactly once.
     */
    private boolean init = true;
    /**
     * End angle of the last info-text rotation, used as the start of the next one so the text
     * turns from where it was left.
     */
    float fromDegrees = 0;

    /**
     * How the screen is held physically, as classified from sensor angles rather than from the
     * display rotation the system reports.
     */
    public enum MatScreenOrientation {
        LANDSCAPE,
        LANDSCAPE_LEFT,
        PORTRAIT,
        UPSIDEDOWN
    }

    // METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in thisView because onResume and Update look up child views through it.
        thisView = inflater.inflate(R.layout.elevation, container, false);

        fElevationView = (ElevationView) thisView
                .findViewById(R.id.elevationView);

        ImageView arrowIndicator = (ImageView) thisView.findViewById(R.id.imgIndicator);
        ImageView arrowIndicatorLandscape = (ImageView) thisView.findViewById(R.id.imgIndicatorLandscape);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin in dp for the portrait arrow, chosen by screen density and then scaled to
        // pixels; the checks run in order, so a later match wins, and densities not named keep 10.
        // Example: DENSITY_HIGH gives 38 dp times density 1.5 = 57 px.
        int margin = 0;
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.elevationView);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        margin = 10;
        if (getActivity().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
            margin = 40;
        }

        if (getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            margin = 55;
        }

        if (getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH) {
            margin = 38;
        } else if (getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            margin = 30;
        }

        params.topMargin = (int) (margin * getActivity().getResources().getDisplayMetrics().density);
        arrowIndicator.setLayoutParams(params);

        // Second set of layout params for the landscape arrow, pinned to the gauge's right edge
        // with a right margin chosen the same way; for example, DENSITY_MEDIUM gives 37 dp times
        // 1.0 = 37 px, and unnamed densities keep 17.
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.elevationView);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        margin = 17;
        if(getActivity().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH){
            margin = 54;
        }

        if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH){
            margin = 70;
        }

        if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH){
            margin = 57;
        } else if (getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            margin = 37;
        }

        params.rightMargin = (int)(margin*getActivity().getResources().getDisplayMetrics().density) ;
        arrowIndicatorLandscape.setLayoutParams(params);

        infoText = (TextView) thisView.findViewById(R.id.infoText);
        Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_BOLD));
        infoText.setTypeface(boldTypeface);
        // The gauge receives the same info text view that Update later rotates and fills.
        fElevationView.setInfoText(infoText);

        TextView tvTextValue = (TextView) thisView.findViewById(R.id.targetText);
        tvTextValue.setTypeface(boldTypeface);

        Button btnCalibrate = (Button) thisView.findViewById(R.id.btnCalibrate);
        Typeface mediumTypeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_MEDIUM));
        btnCalibrate.setTypeface(mediumTypeface);

        // "%1$,.2f" prints two decimals with a grouping separator, so 35.1234 becomes "35.12";
        // onResume rewrites this text once the target is known.
        tvTextValue.setText(String.format("%1$,.2f", elevation) + getActivity().getString(R.string.degrees_symbol) + " ");

        Typeface elevationDialogTypeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_MEDIUM));
        TextView txtView = (TextView) thisView.findViewById(R.id.elevation_dialog_text);
        if (elevationDialogTypeface != null) {
            txtView.setTypeface(elevationDialogTypeface);
        }
        // sensor service
        fSensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);

        return thisView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the mode flags and orientation before the first onResume, which then overrides
        // them from the arguments.
        calledFromCalculs = false;
        calledFromPrecautions = false;
        isElevation = false;
        this.matScreenOrientation = MatScreenOrientation.PORTRAIT;
        this.prevMatScreeOrientation = MatScreenOrientation.PORTRAIT;
        fromDegrees = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the activity-level back button background and title size that onResume changes
        // for this screen, so the next screen starts from the defaults.
        Button backBtn = (Button) getActivity().findViewById(R.id.backBtn);
        backBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.top_bar_back_btn));
        TextView tv = (TextView) getActivity().findViewById(R.id.viewTxt);
        tv.setTextSize(16);

    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the three registrations at the end of onResume; without it, sensor events
        // would keep arriving while the screen is not shown.
        fSensorManager.unregisterListener(fSensorEventListener);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Arguments override the defaults; Bundle.getFloat returns 0 for a missing ELEVATION key
        // and getBoolean returns false for missing flags.
        Bundle extras = getArguments();

        if (extras != null) {
            elevation = extras.getFloat("ELEVATION");
            calledFromPrecautions = extras
                    .getBoolean(Installation.KEY_CALLED_FROM_PRECAUTIONS);
            calledFromCalculs = extras
                    .getBoolean(Installation.KEY_CALLED_FROM_CALCULS);
            isElevation = extras.getBoolean(Installation.KEY_IS_ELEVATION);
        }


        // The model supplies the target when there are no arguments, when the screen was opened
        // from calculs, or on the elevation screen, so a passed ELEVATION counts only when neither
        // flag is set; calledFromPrecautions is forced false on this path.
        if (extras == null || calledFromCalculs || isElevation) {
            // coming from the navigation - get elevation from the model

            AppPreferenceManager preference = AppPreferenceManager
                    .getInstance(this.getActivity().getApplication());
            Installation installation = preference.getActiveInstallation();

            Emplacement selectedEmplacement = installation
                    .getSelectedEmplacement();
            calledFromPrecautions = false;
            // With no selected emplacement, the user gets an alert and elevation keeps whatever
            // value it already had.
            if (selectedEmplacement != null) {
                elevation = (float) selectedEmplacement.getElevation();
            } else {
                Util.showAlertDialog(getActivity(), "There is no emplacement to get elevation");
            }
        }


        TextView tvTextValue = (TextView) thisView.findViewById(R.id.targetText);
        tvTextValue.setText(String.format("%1$,.2f", elevation) + getActivity().getString(R.string.degrees_symbol) + " ");

        Button nextBtn = (Button) getActivity().findViewById(R.id.nextBtn);
        Button backBtn = (Button) getActivity().findViewById(R.id.backBtn);
        TextView tv = (TextView) getActivity().findViewById(R.id.viewTxt);

        //Hide NEXT button depending on localization
        if (isElevation || AppPreferenceManager.getInstance(this.getActivity().getApplication()).getAppLanguage().compareTo("de") != 0 || getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            // INVISIBLE keeps the button's space in the top bar while GONE removes it; GONE is
            // used only for German on the verticality screen at a density other than XHIGH.
            nextBtn.setVisibility(View.INVISIBLE);

        } else {
            nextBtn.setVisibility(View.GONE);
        }

        // The top bar title, back label and back drawable depend on where the screen was opened
        // from; the larger drawable goes with the longer labels, for example calculs in any
        // language but French, which also shrinks the back text to 13.
        if (calledFromPrecautions) {
            tv.setText(getResources().getString(R.string.check_mast_fragment_title));
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setText(getString(R.string.back_txt));
        } else {
            backBtn.setVisibility(View.VISIBLE);
            int backBtnDrawable = R.drawable.top_bar_big_back_btn;
            if (calledFromCalculs) {
                if (AppPreferenceManager.getInstance(this.getActivity().getApplication()).getAppLanguage().compareTo("fr") == 0) {
                    backBtnDrawable = R.drawable.top_bar_back_btn;
                } else {

                    backBtn.setTextSize(13);

                }
                backBtn.setText(getString(R.string.calculs_back_button));
                tv.setText(getResources().getString(R.string.elevation_fragment_title));
            } else {
                backBtn.setText(getString(R.string.utilities_fragment_title));
                tv.setTextSize(15);
                tv.setText(getResources().getString(R.string.check_mast_fragment_title));
                if (AppPreferenceManager.getInstance(this.getActivity().getApplication()).getAppLanguage().compareTo("de") == 0) {
                    backBtnDrawable = R.drawable.top_bar_big_back_btn;
                    if (!isElevation){
                        tv.setTextSize(13);
                    }
                    backBtn.setTextSize(12);

                } else {
                    backBtnDrawable = R.drawable.top_bar_back_btn;
                }



            }
            backBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(backBtnDrawable));
        }
        // Back returns to the screen named by the flags, checked in the order calculs,
        // precautions, then utilities as the fallback.
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (calledFromCalculs) {
                    mCallback.onBack(NavigationItem.CAULCULUS);
                } else if (calledFromPrecautions) {
                    mCallback.onBack(NavigationItem.PRECAUTION);
                } else {
                    mCallback.onBack(NavigationItem.UTILS);
                }

            }
        });

        ImageView img = (ImageView) thisView.findViewById(R.id.imageGuide);
        RelativeLayout targetContainer = (RelativeLayout) thisView.findViewById(R.id.targetLayout);
        Button btnCalibrate = (Button) thisView.findViewById(R.id.btnCalibrate);
        // The offset is cleared on each resume, and Update reloads the stored one from preferences
        // on its first call.
        calibrateDeltaValue = 0f;
        // Elevation mode repositions the portrait arrow with its own density margins
        // (DENSITY_XHIGH gets 68 dp instead of 55), shows the target box and hides calibration.
        if (isElevation) {
            ImageView arrowIndicator = (ImageView) thisView.findViewById(R.id.imgIndicator);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = 0;
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.elevationView);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            margin = 10;
            if (getActivity().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH) {
                margin = 52;
            }

            if (getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                margin = 68;
            }


            if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH){
                margin = 55;
            } else if (getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                margin = 30;
            }
            params.topMargin = (int) (margin * getActivity().getResources().getDisplayMetrics().density);
            arrowIndicator.setLayoutParams(params);

            img.setImageResource(R.drawable.guide_image_elevation);
            tv = (TextView) getActivity().findViewById(R.id.viewTxt);
            tv.setText(getString(R.string.elevation_fragment_title));
            targetContainer.setVisibility(View.VISIBLE);
            ((TextView) thisView.findViewById(R.id.infoTextLabel)).setText(getActivity().getString(R.string.buttonElevationLabel));

            btnCalibrate.setVisibility(View.GONE);
        } else {
            // Verticality mode hides the elevation dialog, shows the calibrate button and hides
            // the target box; the button only sets a flag that the next Update acts on.
            getActivity().findViewById(R.id.layout_elevation_dialog).setVisibility(View.GONE);
            btnCalibrate.setVisibility(View.VISIBLE);
            btnCalibrate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCalibrateMode = true;
                }
            });

            img.setImageResource(R.drawable.guide_image_verticality);
            tv = (TextView) getActivity().findViewById(R.id.viewTxt);
            tv.setText(getString(R.string.check_mast_fragment_title));
            targetContainer.setVisibility(View.INVISIBLE);
            ((TextView) thisView.findViewById(R.id.infoTextLabel)).setText(getActivity().getString(R.string.level_info_text));

        }
        // The current reading stays empty until the first Update; the target uses the same
        // two-decimal format plus the degree symbol.
        fElevationView.setCurrentElevation("");
        fElevationView.setTargetElevation(String.format("%1$,.2f", elevation) + getActivity().getString(R.string.degrees_symbol));
        ImageView btnElevationImageClosButton = (ImageView) getActivity().findViewById(R.id.elevation_dialog_image);
        // The close image hides the elevation dialog layout.
        btnElevationImageClosButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                getActivity().findViewById(R.id.layout_elevation_dialog).setVisibility(View.GONE);
            }
        });

        // orientation, accelerometer and magnetic field sensors
        fSensorManager.registerListener(fSensorEventListener, fSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        // All three use SENSOR_DELAY_UI, and the single listener tells the events apart by sensor
        // type.
        fSensorManager.registerListener(fSensorEventListener, fSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        fSensorManager.registerListener(fSensorEventListener, fSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);


    }

    /**
     * Remaps the first two axes for a display rotation index from 0 to 3 (the Surface.ROTATION_*
     * values); each table row holds two signs and two source indices, and the third value passes
     * through. Example for ROTATION_90, row 1: the result is {-values[1], -values[0], values[2]}.
     * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static float[] adjustAccelOrientation(int deviceOrientation, float[] values)
    {
        /* axis swapping per display rotation: sign X, sign Y, source index X, source index Y */
        float axisSwap[][] = {{ 1,  -1,  0,  1},     // ROTATION_0
                { -1,  -1,  1,  0},     // ROTATION_90
                { -1,  1,  0,  1},     // ROTATION_180
                { 1, 1, 1,  0}};    // ROTATION_270

        int axisX = (int) axisSwap[deviceOrientation][2];
        int axisY = (int) axisSwap[deviceOrientation][3];

        // A new array is returned, so the event's own values are left unchanged.
        float[] adjValues = new float[3];
        adjValues[0] = axisSwap[deviceOrientation][0] * values[axisX];
        adjValues[1] = axisSwap[deviceOrientation][1] * values[axisY];
        adjValues[2] = values[2];

        return adjValues;
    }


    /**
     * Sensor event listener
     */
    final SensorEventListener fSensorEventListener = new SensorEventListener() {
        // Accuracy changes are ignored.
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // re-evaluate the screen orientation at most every 50 ms
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // Timestamps are in nanoseconds, so 50000000 is 50 ms since the last Update;
                // orientation is reclassified only after that gap, while the smoothing below runs
                // on every orientation event.
                if (event.timestamp - fTimeStamp > 50000000L) {
                    MatScreenOrientation currScreenOrientation = MatScreenOrientation.PORTRAIT;
                    prevMatScreeOrientation = matScreenOrientation;

                    // adjust the values to the current display rotation
                    float [] valuesn = adjustAccelOrientation(getActivity().getWindowManager().getDefaultDisplay().getRotation(), event.values);

                    float roll = 0;
                    float pitch = 0;

                    // Picks roll and pitch from the remapped values by display rotation; with
                    // ROTATION_0 the remapped array is {v0, -v1, v2}, so roll = -v1 and pitch =
                    // v2, and the other rotations swap or negate them.
                    switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_90:
                            roll = -valuesn[2];
                            pitch = valuesn[1];
                            break;
                        case Surface.ROTATION_180:
                            roll = -valuesn[1];
                            pitch = -valuesn[2];
                            break;
                        case Surface.ROTATION_270:
                            roll = valuesn[2];
                            pitch = -valuesn[1];
                            break;
                        case Surface.ROTATION_0:
                            roll = valuesn[1];
                            pitch = valuesn[2];
                            break;
                        default:
                    }

                    // Quadrant test with 45-degree boundaries, where the lower bounds are
                    // inclusive. Roll 0 with pitch 80 gives LANDSCAPE, roll -60 with pitch 10
                    // gives UPSIDEDOWN, and roll 60 with pitch 10 gives PORTRAIT; a combination
                    // matching no branch, such as roll 60 with pitch 60, falls back to PORTRAIT.
                    if ((roll >= -45.0f) && (roll < 45.0f) &&
                            (pitch >= 45.0f)) {
                        currScreenOrientation = MatScreenOrientation.LANDSCAPE;
                    } else if ((roll < -45.0f) && (pitch >= -45.0f) &&
                            (pitch < 45.0f)) {
                        currScreenOrientation = MatScreenOrientation.UPSIDEDOWN;
                    } else if ((roll >= -45.0f) && (roll < 45.0f) &&
                            (pitch < -45.0f)) {
                        currScreenOrientation = MatScreenOrientation.LANDSCAPE_LEFT;
                    } else if ((roll >= 45.0f) && (pitch >= -45.0f) &&
                            (pitch < 45.0f)) {
                        currScreenOrientation = MatScreenOrientation.PORTRAIT;
                    }

                    if (matScreenOrientation != currScreenOrientation) {
                        matScreenOrientation = currScreenOrientation;
                    }
                }

                // Smooths all three orientation values with factor 0.1, so each event moves them a
                // tenth of the way toward the new reading: old 10 and new 20 give 11.
                fValues = lowPass(event.values, fValues, 0.1f);
                fPitch = fValues[1];
            }


            // magnetic field
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Magnetic and accelerometer vectors use the faster factor 0.5: old 10 and new 20
                // give 15.
                fMValues = lowPass(event.values, fMValues, 0.5f);
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                fAValues = lowPass(event.values, fAValues, 0.5f);
            }

            // accelerometer and magnetic combination

            if (event.timestamp - fTimeStamp > 100000000L) {
                float RotMat[] = new float[9];
                float OrValues[] = new float[3];
                if (SensorManager.getRotationMatrix(RotMat, null, fAValues, fMValues)) {
                    SensorManager.getOrientation(RotMat, OrValues);
                }
                fTimeStamp = event.timestamp;
                // Elevation mode replaces the orientation-sensor pitch with the matrix pitch,
                // converted from radians to degrees.
                if (isElevation) {
                    fPitch = (float) Math.toDegrees(OrValues[1]);
                }

                Update();
            }
        }
    };

    /**
     * Simple low pass filter
     *
     * @param input  - new values
     * @param output - old value
     * @param alfa   - smoothing factor
     * @return new value
     */
    protected float[] lowPass(float[] input, float[] output, float alfa) {
        // A null output returns the input array itself, not a copy.
        if (output == null) return input;

        // input is values, output is filtered
        for (int i = 0; i < input.length; i++) {
            // Moves each old value toward the new one by the fraction alfa, in place, so the array
            // passed as output and the returned array are the same; alfa 0 keeps the old value and
            // 1 takes the new one.
            output[i] = output[i] + alfa * (input[i] - output[i]);
        }
        return output;
    }

    // calibrate values - average
    public float AverageValueVerticality(float currValue) {
        // Shifts the 30-value window left by one, dropping the oldest value before the new one
        // goes into the last slot.
        for (int i = 0; i < fCompassValues.length - 1; i++) {
            fCompassValues[i] = fCompassValues[i + 1];
        }

        fCompassValues[fCompassValues.length - 1] = currValue;
        // Take an average of all the values

        float average = 0.0f;
        for (int i = 0; i < fCompassValues.length; i++) {
            average += fCompassValues[i];
        }
        average /= fCompassValues.length;

        // Returns the window mean only when the current value is more than 2 degrees from it. With
        // 29 values of 88, a current 92 gives a mean of 88.13, which is 3.87 away, so 88.13 comes
        // back; a current 89 gives a mean of 88.03 and 89 is returned.
        return (Math.abs(currValue - average) > 2.0f) ? average : currValue;
    }

    /**
     * update the elevation view
     */
    private void Update() {
        // The antenna alpha from the active installation's selected antenna is added only in
        // elevation mode; it stays 0 for verticality.
        int alfa = 0;
        if (isElevation) {
            alfa = AppPreferenceManager.getInstance(this.getActivity().getApplication()).getActiveInstallation().getSelectedAnntena().getAlpha();
        }
        // Pitch is negated and folded past 90 degrees: fPitch -100 gives 100 and then 80.
        float pitch = (fPitch * (-1));
        if ((fPitch * (-1)) > 90) {
            pitch = (180 - pitch);

        }
        float front_angle = (pitch + alfa);

        if (!isElevation) {
            // Verticality uses the absolute angle, so -12 becomes 12.
            if (front_angle < 0) {
                front_angle = front_angle * -1;
            }

            // Held sideways, the angle is 90 minus the absolute pitch, so fPitch -30 gives 60;
            // only the arrow for the current orientation stays visible, and the gauge switches to
            // the landscape image.
            if (matScreenOrientation == MatScreenOrientation.LANDSCAPE) {
                front_angle = 90 - (fPitch * (-1) > 0 ? fPitch * (-1) : fPitch);

                thisView.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscapeLeft).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorUpsideDown).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscape).setVisibility(View.VISIBLE);

                fElevationView.setElevationImageId(R.drawable.elevation_landscape);
                fElevationView.setIsLandscape(true);
            } else if (matScreenOrientation == MatScreenOrientation.LANDSCAPE_LEFT) {
                front_angle = 90 - (fPitch * (-1) > 0 ? fPitch * (-1) : fPitch);

                thisView.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscapeLeft).setVisibility(View.VISIBLE);
                thisView.findViewById(R.id.imgIndicatorUpsideDown).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscape).setVisibility(View.INVISIBLE);

                fElevationView.setElevationImageId(R.drawable.elevation_landscape);
                fElevationView.setIsLandscape(true);
            } else if (matScreenOrientation == MatScreenOrientation.PORTRAIT) {
                // Portrait and upside-down keep the folded angle and the portrait image and differ
                // only in which arrow shows.
                thisView.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscapeLeft).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorUpsideDown).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscape).setVisibility(View.INVISIBLE);

                fElevationView.setElevationImageId(R.drawable.elevation);
                fElevationView.setIsLandscape(false);
            } else {
                thisView.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscapeLeft).setVisibility(View.INVISIBLE);
                thisView.findViewById(R.id.imgIndicatorUpsideDown).setVisibility(View.VISIBLE);
                thisView.findViewById(R.id.imgIndicatorLandscape).setVisibility(View.INVISIBLE);

                fElevationView.setElevationImageId(R.drawable.elevation);
                fElevationView.setIsLandscape(false);
            }
        }

        // rotate the info text to follow the screen orientation
        switch (matScreenOrientation) {
            // Each case animates from fromDegrees to the new end angle and stores that angle, and
            // fillAfter holds the text there. Portrait and upside-down rotate only on the
            // verticality screen, while both landscape cases rotate in either mode.
            case PORTRAIT:
                if (!isElevation) {
                    RotateAnimation anim = new RotateAnimation(fromDegrees, 0, infoText.getWidth() / 2f, infoText.getHeight() / 2f);
                    anim.setFillAfter(true);
                    infoText.setAnimation(anim);
                    fromDegrees = 0f;
                }
                break;
            case UPSIDEDOWN:
                if (!isElevation) {
                    RotateAnimation anim = new RotateAnimation(fromDegrees, 180, infoText.getWidth() / 2f, infoText.getHeight() / 2f);
                    anim.setFillAfter(true);
                    infoText.setAnimation(anim);
                    fromDegrees = 180f;
                }
                break;
            case LANDSCAPE_LEFT:
            {
                RotateAnimation anim = new RotateAnimation(fromDegrees, 270, infoText.getWidth() / 2f, infoText.getHeight() / 2f);
                anim.setFillAfter(true);
                infoText.setAnimation(anim);
                fromDegrees = 270f;
            }
            break;
            case LANDSCAPE: {
                RotateAnimation anim = new RotateAnimation(fromDegrees, 90, infoText.getWidth() / 2f, infoText.getHeight() / 2f);
                anim.setFillAfter(true);
                infoText.setAnimation(anim);
                fromDegrees = 90f;
            }
            default:
                break;
        }

        // Update the elevation view
        if (isElevation) {

            // The first elevation-mode Update turns the info text to 270 degrees once.
            if (init){
                RotateAnimation anim = new RotateAnimation(fromDegrees, 270, infoText.getWidth() / 2f, infoText.getHeight() / 2f);
                anim.setFillAfter(true);
                infoText.setAnimation(anim);
                fromDegrees = 270f;
                init = false;
            }

            // AverageValue returns its input, so the shown values are front_angle itself; the text
            // shows two decimals, while setCurrentElevation gets one decimal via round(x*10)/10,
            // so 34.67 gives 34.7.
            infoText.setText(String.format("%1$,.2f", AverageValue(front_angle) * 10 / 10f) + getActivity().getString(R.string.degrees_symbol) + " ");
            fElevationView.SetRotation(AverageValue(front_angle));
            fElevationView.setCurrentElevation(String.valueOf(Math.round(AverageValue(front_angle) * 10) / 10f));
            // Vibrates for 500 ms whenever the whole-degree angle equals the whole-degree target;
            // for example, 34.6 and 35.2 both round to 35. This repeats on each Update while they
            // match.
            if (elevation != null && Math.round(AverageValue(front_angle)) == Math.round(elevation)) {
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            }

        } else {
            // calibrate the phone once to show correct verticality, then let the sensor data take over
            if (isCalibrateMode) {
                // Calibration treats the current position as vertical: the offset is 90 minus the
                // current angle, so 88.5 gives 1.5. It is stored through AppPreferenceManager and
                // read back just below.
                calibrateDeltaValue = 90 - AverageValue(front_angle);
                AppPreferenceManager.getInstance(this.getActivity().getApplication()).setCalibrationValue(calibrateDeltaValue);
                isCalibrateMode = false;
            }
            calibrateDeltaValue = AppPreferenceManager.getInstance(this.getActivity().getApplication()).getCalibrationValue();
            DebugLog.LOGD(String.valueOf(calibrateDeltaValue));

            DebugLog.LOGD("Calibrate value: " + String.valueOf(calibrateDeltaValue));
            // A positive offset is added and the result is folded back under 90, so 89.5 + 1.5 =
            // 91 becomes 89; a zero or negative stored offset leaves the raw angle in use.
            if (calibrateDeltaValue > 0) {
                float newValue = front_angle + calibrateDeltaValue;
                if (newValue > 90) {
                    newValue = 180 - newValue;
                }
                fElevationView.SetRotation(AverageValue(newValue));
                fElevationView.setCurrentElevation(String.valueOf(Math.round(AverageValue(newValue) * 10) / 10f));
                // keep the verticality history up to date
                AverageValueVerticality(newValue);

                if (elevation != null && Math.round(AverageValue(newValue)) == Math.round(elevation)) {
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                }
            } else {
                fElevationView.SetRotation(AverageValue(front_angle));
                fElevationView.setCurrentElevation(String.valueOf(Math.round(AverageValue(front_angle) * 10) / 10f));
                // keep the verticality history up to date
                AverageValueVerticality(front_angle);

                if (elevation != null && Math.round(AverageValue(front_angle)) == Math.round(elevation)) {
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                }
            }
        }

        // Redraws the gauge with the values set above.
        fElevationView.invalidate();
    }


    /**
     * @param currValue - the reading data from the sensor
     * @return the value unchanged
     */
    public float AverageValue(float currValue) {
        return  currValue;
    }

}
