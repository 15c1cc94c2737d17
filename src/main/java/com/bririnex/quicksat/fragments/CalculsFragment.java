/*
 * Builds the calculation results screen as an expandable list of entries derived from the selected
 * emplacement of the active installation. The order is elevation and azimuth, then either gyre
 * angle, LNB position and cross-polarization in multi mode or polarization in mono mode, then an
 * empty trailing entry. onCreateView builds the list and adapter, and fills the adapter only when
 * preferences say the calculation is ready for the current mode. onStart sets the host activity's
 * title and navigation buttons, and onResume shows the selected antenna and satellite names. Entry
 * buttons navigate through mCallback or start LNBSActivity, and the LNB bitmap is held in a field
 * until onDestroy recycles it.
 */
package com.bririnex.quicksat.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririnex.controls.CalculsExpandableListView;
import com.bririnex.controls.CalculsExpandableListViewAdapter;
import com.bririnex.controls.CalculsListItemContent;
import com.bririnex.controls.ICalculsListItemContent;
import com.bririnex.quicksat.LNBSActivity;
import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.Util;

import java.util.ArrayList;

/**
 * Fragment class responsible of display the calculus section of the ui.
 *<p>
 * Actually the calculus information is presented inside a {@link CalculsExpandableListView}.
 */
public class CalculsFragment extends BaseFragment {

    /**
     * Created in onCreateView and wrapped in a RelativeLayout inside the inflated container;
     * onResume expands one of its groups, so onCreateView must have run first.
     */
    private CalculsExpandableListView calcListView;

    /**
     * Receives the entries built by getDataForAdapter through loadCalculsData.
     */
    private CalculsExpandableListViewAdapter calcListViewAdapter;

    /**
     * Set only when getDataForAdapter runs in MULTI mode, either decoded from the stored file or
     * generated; onDestroy recycles it and sets it to null.
     */
    private Bitmap LNBImage;

    /**View obtain from inflating the "/res/layout/calculs_container"**/
    private View thisView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the list in code with the application context, wraps it in a full-size
        // RelativeLayout and adds that wrapper to the expandableListViewContainer of the inflated
        // layout.
        DebugLog.LOGD("Calculus onCreateView");


        /*The adapter for the expandableList*/
        this.calcListViewAdapter = new CalculsExpandableListViewAdapter(
                getActivity().getApplication());

        this.calcListView = new CalculsExpandableListView(getActivity()
                .getApplicationContext());
        this.calcListView.setAdapter(this.calcListViewAdapter);
        this.calcListView
                .setOverScrollMode(View.OVER_SCROLL_NEVER);

        RelativeLayout expLisLayout = new RelativeLayout(getActivity()
                .getApplicationContext());
        // MATCH_PARENT on both axes makes the list fill the wrapper layout.
        RelativeLayout.LayoutParams expandableListLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        expLisLayout.addView(this.calcListView, expandableListLayout);

        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to the container.
        View container_ = inflater.inflate(
                R.layout.calculs_container, container, false);
        this.thisView = container_;

        RelativeLayout expandableListViewContainer = (RelativeLayout) container_
                .findViewById(R.id.expandableListViewContainer);
        expandableListViewContainer.addView(expLisLayout);

        AppPreferenceManager preferences = AppPreferenceManager
                .getInstance(getActivity().getApplication());

        // When the calculation isn't ready for the current mode, no children are set here, so the
        // list shows no calculation entries.
        if (preferences.isCalculusReadyForMode(preferences.getAppMode())) {
            this.loadCalculsData(this.getDataForAdapter(preferences
                    .getActiveInstallation().getSelectedEmplacement()));
            DebugLog.LOGD("Show last calculus");
        }

        return container_;
    }

    @Override
    public void onDestroyView() {
        // Requests garbage collection before the view hierarchy is torn down.
        System.gc();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DebugLog.LOGD("Calculus onDestroy");
        // The null check and reset make a second pass over this code skip the recycle call on an
        // already recycled bitmap.
        if (LNBImage != null) {
            LNBImage.recycle();
            LNBImage = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        DebugLog.LOGD("Calculus onPause");
        super.onPause();
    }

    @Override
    public void onResume() {

        // Views are found through getActivity().findViewById, which searches the whole window, so
        // these IDs must already be in the attached hierarchy when this runs.
        DebugLog.LOGD("Calculus onResume");
        super.onResume();
        // Empty defaults are used if the lookups in the try block throw before the names are
        // assigned.
        String antName_ = "";
        String satName_ = "";


        Typeface customtypefaceRegular = Typeface.createFromAsset(
                getActivity().getAssets(),
                getActivity().getResources().getString(R.string.FONT_REGULAR));

        TextView selectedAntenna = (TextView) getActivity().findViewById(
                R.id.calSelAntenna);
        selectedAntenna.setTypeface(customtypefaceRegular);

        TextView selectedSatellite = (TextView) getActivity().findViewById(
                R.id.calSelSatellite);
        selectedSatellite.setTypeface(customtypefaceRegular);

        RelativeLayout expandableListViewContainer = (RelativeLayout) getActivity()
                .findViewById(R.id.expandableListViewContainer);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) expandableListViewContainer
                .getLayoutParams();
        // Pushes the list container down by 50dp converted to pixels; at a display density of 2.0
        // this gives a top margin of 100 px.
        lp.setMargins(0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50.0F,
                getResources().getDisplayMetrics()), 0, 0);

        // Any exception while reading the installation is caught and printed, leaving both labels
        // as they were; an empty satellite list in MONO mode makes get(0) throw and ends up here.
        try {
            Antenna.CahorsMode mode = AppPreferenceManager.getInstance(
                    getActivity().getApplication()).getAppMode();
            Installation currentInstallation = AppPreferenceManager
                    .getInstance(getActivity().getApplication())
                    .getActiveInstallation();
            antName_ = currentInstallation.getSelectedAnntena().getTitle();
            // Only the title equal to antenna_name_another is wrapped by the cal_sel_antenna
            // format string; any other title is shown as it is.
            if (antName_.compareTo(getString(R.string.antenna_name_another)) == 0) {
                selectedAntenna.setText(getString(R.string.cal_sel_antenna,
                        antName_));
            } else {
                selectedAntenna.setText(antName_);
            }
            // MONO shows the first selected satellite; every other mode shows the emplacement's
            // pointing satellite, satPointage.
            if (mode == Antenna.CahorsMode.MONO) {

                satName_ = currentInstallation.getSelectedSatellites().get(0).title;
                satName_ = getString(R.string.cal_sel_satellite, satName_);
                selectedSatellite.setText(satName_);
            } else {
                satName_ = currentInstallation.getSelectedEmplacement().satPointage
                        .getTitle();
                satName_ = getString(R.string.cal_sel_satellite, satName_);
                selectedSatellite.setText(satName_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Expands the group at the adapter's last index, so it depends on the group count reported
        // by the adapter.
        this.calcListView.expandGroup(this.calcListViewAdapter.getGroupCount() - 1);

    }

    @Override
    public void onStop() {
        DebugLog.LOGD("Calculus onStop");
        super.onStop();

    }

    @Override
    public void onStart() {
        // Configures the shared header in the host activity: it sets the title, hides the next
        // button and shows a back button.
        DebugLog.LOGD("Calculus onStart");
        super.onStart();

        TextView tv = (TextView) getActivity().findViewById(R.id.viewTxt);
        tv.setText(getString(R.string.calculs_fragment_title));

        Button next = (Button) getActivity().findViewById(R.id.nextBtn);
        next.setVisibility(View.INVISIBLE);

        Button back = (Button) getActivity().findViewById(R.id.backBtn);
        back.setVisibility(View.VISIBLE);
        back.setTextSize(14f);
        back.setText(getString(R.string.back_txt));

        // A new listener replaces the previous one on every onStart, so one press of back calls
        // onBack(PRECAUTION) once.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallback.onBack(NavigationItem.PRECAUTION);
            }
        });
    }

    /**
     * Load the data for the cahors calculus into the {@link CalculsExpandableListViewAdapter}.
     *
     * @param dataForAdapter A list containing the {@link ICalculsListItemContent} objects created
     *                       for this purpose.
     */
    public void loadCalculsData(
            ArrayList<ICalculsListItemContent> dataForAdapter) {
        // Hands the whole list to the adapter; onCreateView calls this, and the method is public
        // for outside callers.
        this.calcListViewAdapter.setChildren(dataForAdapter);
    }

    /**
     * Get calculus data based on the installation selected in the Cahors section of the app.
     *
     * @param empl The {@link Emplacement} linked the the current {@link Installation} of interest
     * @return A list with the calculus formatted information
     */
    public ArrayList<ICalculsListItemContent> getDataForAdapter(Emplacement empl) {
        // Entries are added in display order, so MULTI yields 6 entries, MONO yields 4, and any
        // other mode yields 3 (elevation, azimuth and the empty entry).
        ArrayList<ICalculsListItemContent> data = new ArrayList<ICalculsListItemContent>();

        //Populate the data and add it to the first list entry
        double elevation = empl.getElevation();
        // Two decimals in the default locale, so 35.456 becomes "35.46" followed by the degrees
        // symbol; the decimal separator can be a comma.
        String elevation_ = String.format("%.2f", elevation) + getActivity().getString(R.string.degrees_symbol);

        // A NaN elevation is shown as "-", but the image below is still built from the raw value.
        elevation_ = Double.isNaN(empl.getElevation()) ? "-" : elevation_;

        //Set up elevation info
        CalculsListItemContent content = new CalculsListItemContent(getActivity()
                .getApplicationContext());
        content.setGroupTitle(getResources().getString(R.string.elevation_label) + " "
                + elevation_);
        content.setText(getResources().getString(R.string.elevation_calculus_desc));
        content.setImage(Util.createImageForElevation(getActivity(), elevation));
        content.activity = getActivity();

        //click on button to show elevation tool for the given calculation
        if (AppPreferenceManager.getInstance(getActivity().getApplication())
                .getActiveInstallation().getSelectedAnntena().getAlpha() != 0) {
            // The elevation tool button is offered only when the selected antenna's alpha isn't
            // zero; with alpha zero the entry gets setActiveElevation(false) and no button.
            content.setButtonTitle(getResources().getString(R.string.elevation_calculus_btn_desc));
            content.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CAULCULUS is passed as the origin item of the navigation.
                    mCallback.onNext(BaseFragment.NavigationItem.ELEVATION_TOOL,
                            NavigationItem.CAULCULUS);
                }
            });
        } else {
            content.setActiveElevation(false);
        }

        data.add(content);

        //Populate the data and add it to the second list entry
        String azimuth = String.format("%.2f", empl.getAzimuth())
                + getActivity().getString(R.string.degrees_symbol);

        // The NaN test reads the azimuth field directly, while the text above is formatted from
        // getAzimuth().
        azimuth = Double.isNaN(empl.azimuth) ? "-" : azimuth;

        //Set up azimuth info
        content = new CalculsListItemContent(getActivity()
                .getApplicationContext());
        content.setGroupTitle(getResources().getString(R.string.azimut_label) + " " + azimuth);
        content.setText(getResources().getString(R.string.azimut_calculus_desc));
        content.setImage(Util.createImageForAzimut(getActivity(), empl.getAzimuth()));
        content.activity = getActivity();
        //click on button to show compass tool for the given calculation
        content.setButtonTitle(getResources().getString(R.string.azimut_calculus_btn_desc));
        content.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onNext(BaseFragment.NavigationItem.COMPASS_TOOL,
                        NavigationItem.CAULCULUS);
            }
        });

        data.add(content);

        Antenna.CahorsMode currentMode = AppPreferenceManager
                .getInstance(getActivity().getApplication()).getAppMode();

        // MULTI mode adds three entries: gyre angle, LNB position and cross-polarization.
        if (currentMode == Antenna.CahorsMode.MULTI) {
            //Populate the gyre angle data and add it as the next list entry
            String gyreAngle = String.format("%.2f " + getActivity().getString(R.string.degrees_symbol), empl
                    .getGyreAngle());

            //'content' defined above
            content = new CalculsListItemContent(getActivity()
                    .getApplicationContext());
            // The format string puts a space before the degrees symbol, unlike the elevation and
            // azimuth titles.
            content.setGroupTitle(getResources().getString(R.string.angle_label) + " " + gyreAngle);
            content.setText(getResources().getString(R.string.angle_gire_calculus_des));
            content.setImage(Util.createImageForAngleGire(getActivity(),
                    empl.getGyreAngle()));
            content.activity = getActivity();

            data.add(content);

            content = new CalculsListItemContent(getActivity()
                    .getApplicationContext());
            content.setGroupTitle(getResources().getString(R.string.positionlnb_label));
            content.setText(getResources().getString(R.string.lnbs_calculus_desc));
            //Extract the latter stored lnb image
            LNBImage = BitmapFactory.decodeFile(getActivity().getDir(getActivity().getString(R.string.images_folder), Context.MODE_PRIVATE) + "/" + "LNBImage.png");
            // BitmapFactory.decodeFile returns null when the file is absent or can't be decoded;
            // in that case the image is generated by Util.createLNBImage instead.
            if (LNBImage == null)//It has not yet been stored
            {
                LNBImage = Util.createLNBImage(getActivity().getApplication());
            }
            content.setImage(LNBImage);

            content.activity = getActivity();
            // Flags this entry as the LNB entry for the list item code.
            content.itemForLNB = true;

            // Unlike the tool entries, no button title is set here; only the click listener is
            // set.
            content.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity().getApplicationContext(), LNBSActivity.class);
                    // Opens LNBSActivity with KEY_SHOW_IMAGE set to false.
                    i.putExtra(LNBSActivity.KEY_SHOW_IMAGE, false);

                    getActivity().startActivity(i);
                    // Must follow startActivity so the slide animations apply to this transition.
                    getActivity().overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);
                }
            });

            data.add(content);

            //Add the polarization info only when in multi mode it doesn't matter the satellite list
            content = new CalculsListItemContent(getActivity()
                    .getApplicationContext());
            content.setGroupTitle(getResources().getString(R.string.polarisation_label_multi));
            content.setText(getResources().getString(R.string.contra_polarization_text_multi));
            // The cross-polarization entry has no image and is identified by the
            // itemForCrossPolarization flag.
            content.setImage(null);
            content.activity = getActivity();
            content.itemForCrossPolarization = true;

            data.add(content);
        }

        // MONO mode adds one polarization entry.
        if (currentMode == Antenna.CahorsMode.MONO) {
            //Populate the polarization data and add it as the next list entry
            String polarization = String
                    .format("%.2f " + getActivity().getString(R.string.degrees_symbol), empl.getPolarization());

            // Same rule as elevation and azimuth: a NaN value shows "-" while the image below gets
            // the raw value.
            polarization = Double.isNaN(empl.polarization) ? "-"
                    : polarization;

            //Add the polarization info only when in mono mode and a satellite has been selected
            content = new CalculsListItemContent(getActivity()
                    .getApplicationContext());
            content.setGroupTitle(getResources().getString(R.string.polarisation_label) + " " + polarization);
            content.setText(getResources()
                    .getString(R.string.contrapolariozation_mono_title));

            // The hint and the explanatory text are joined with a newline into a single
            // description.
            content.setContraPolarizationDesc(getResources().getString(
                    R.string.contrapolarization_mono_hint)
                    + "\n"
                    + getResources().getString(R.string.contra_polarization_text_mono));

            content.setImage(Util.createImageForPolarization(getActivity(),
                    empl.getPolarization()));
            content.activity = getActivity();

            data.add(content);
        }

        //Add an empty item as the last list entry; it represents a "special" list item
        content = new CalculsListItemContent(getActivity()
                .getApplicationContext());
        // The trailing entry has only its activity set: no title, text or image.
        content.activity = getActivity();
        data.add(content);
        // The list is freshly built on each call.
        return data;
    }
}
