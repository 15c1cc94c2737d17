/*
 * Lets the user set the position of a new installation on a map, from a GPS fix, from latitude and
 * longitude typed into two fields, or from a long press on the map. On Next it looks up a
 * two-letter country code for that position and moves on to the satellite list. Fixes come from a
 * PendingIntent broadcast, from a LocationListener or, outside release mode, from a fixed position
 * scheduled on an executor. Each of these paths ends in positionateOnMap, which moves the marker
 * and camera, and in writes to the active installation held by AppPreferenceManager.
 * GoogleMapApiGeocodingTask queries a web service in release mode; when that gives no code, it
 * shows a country dialog and its background thread waits on a volatile flag that the UI thread
 * clears. The MapView needs the fragment's lifecycle calls forwarded to it, and a layout listener
 * starts OverlayActivity whenever the soft keyboard appears or disappears.
 */
package com.bririnex.quicksat.fragments;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririnex.quicksat.OverlayActivity;
import com.bririnex.quicksat.R;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnMapReadyCallback so setUpMapIfNeeded can pass this fragment to getMapAsync, which
 * later delivers the map to onMapReady.
 */
public class LocalizationFragment extends BaseFragment implements OnMapReadyCallback {

    /* Google MAP */
    private MapView mMapView;
    /**
     * Set by onMapReady once getMapAsync delivers the map; positionateOnMap and the long-press
     * listener work through it.
     */
    private GoogleMap mMap;
    /**
     * Saved state captured in onCreate and handed to mMapView.onCreate in onCreateView, which runs
     * later.
     */
    private Bundle mBundle;
    /**
     * Zero until the first positionateOnMap call, which sets it to 12; every later call reads the
     * camera's current zoom instead, so a zoom the user picked is kept.
     */
    private float initialMapZoom = 0;
    private LocalizateTask localizeTask;
    /**
     * The PendingIntent in requestGeolocalization and the IntentFilter for singleUpdateReceiver
     * share this action, so the broadcast fix reaches that receiver.
     */
    protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.bririnex.quicksat.SINGLE_LOCATION_UPDATE_ACTION";
    /**
     * Kept so onReceive and onDestroy can pass the same PendingIntent to removeUpdates.
     */
    protected PendingIntent singleUpatePI;
    /**
     * Request code for OverlayActivity; onActivityResult sets fromOverlay only when this code
     * comes back.
     */
    private final static int START_FOR_RESULT = 999;
    /**
     * Single-thread scheduler that delivers the fixed debug fix; it is replaced on each schedule
     * and stopped with shutdownNow in onDestroy.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Set when the Done key has already parsed the fields, so the focus loss that follows clears
     * it instead of parsing the same text again.
     */
    private boolean isEditorAction = false;
    /**
     * Together with isKeyboardHidden, records the keyboard state glListener last acted on, so
     * OverlayActivity starts once per show and once per hide, not on every layout pass.
     */
    private boolean isKeyboardDisplayed = false;
    private boolean isKeyboardHidden = false;
    /**
     * Set in onActivityResult on a return from OverlayActivity; while it is set, setUpMap leaves
     * the map alone and onResume clears pauseForOverlay.
     */
    private boolean fromOverlay = false;
    /**
     * True while OverlayActivity covers this fragment, so onPause leaves a running geocoding task
     * alive.
     */
    private boolean pauseForOverlay = false;

    /* Add position for new satellite */
    private EditText latEditText;
    /**
     * Bound in onStart together with latEditText; both fields share the focusChange and
     * doneClicked listeners.
     */
    private EditText lonEditText;
    private LocationManager mLocationManager;
    /**
     * Most recent fix. onStart seeds it from the GPS provider's cached location, which may be
     * null. Each fLocationListener callback replaces it, and so does the presentation fallback in
     * onResume.
     */
    private Location lastKnowLocation;
    /**
     * Non-null while a geocoding run is outstanding; runGeocodingTask starts a new one only when
     * it is null.
     */
    private GoogleMapApiGeocodingTask geocodingTask;
    /**
     * Set just before leaving the screen; while it is set, losing focus neither parses the fields
     * nor falls back to autoLocalization. onResume clears it.
     */
    private boolean isExitMode = false;
    /**
     * Written by the geocoding task: empty while it runs or when cancelled, the code on success,
     * ERROR when no code came back.
     */
    private String countryCode = "";

    /**
     * Static, so the last fix written by fLocationListener is shared by every instance of this
     * fragment.
     */
    public static double latitude;
    public static double longitude;

    /**
     * Written only by showLoading and hideLoading, always on the UI thread.
     */
    private boolean isGettingLocation = true;
    private RelativeLayout relative;
    private ProgressBar progressBar;

    /* Country selection dialog */
    private View fSelectCountryDialog;
    private RadioGroup fSelectCountryRadioGroup;
    private Button fSelectCountryButton;
    /**
     * Volatile because the UI thread clears it while the geocoding task's background thread loops
     * on it; clearing it is the only thing that ends that wait.
     */
    private volatile boolean fSelectingCountry;

    /**
     * Fixed position fed to fLocationListener by the debug schedules and used as the
     * presentation-mode fallback in onResume.
     */
    static final LatLng POSITION = new LatLng(44.44, 1.44);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Re-enabled on each view creation, so the GPS prompt in onResume can appear again even
        // after presentation mode turned it off.
        AppPreferenceManager.setUseGps(true);

        View myInflatedView = inflater.inflate(R.layout.localization_view, container, false);

        Typeface localTypeFace = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FONT_MEDIUM));

        Button buttonLocaliz = (Button) myInflatedView.findViewById(R.id.locBtn);
        buttonLocaliz.setTypeface(localTypeFace);
        buttonLocaliz.setTextSize(17f);
        // The button is hidden, yet its click handler below still defines a complete re-locate
        // flow.
        buttonLocaliz.setVisibility(View.GONE);
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_BOLD));
        ((TextView) myInflatedView.findViewById(R.id.select_country_title)).setTypeface(fontBold);
        progressBar = (ProgressBar) myInflatedView.findViewById(R.id.progressBar1);

        buttonLocaliz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both fields cleared, a later focus loss sees empty text and calls
                // autoLocalization instead of parsing stale values.
                latEditText.setText("");
                lonEditText.setText("");
                
                // Remove prior auto location request
                mLocationManager.removeUpdates(fLocationListener);

                // Cancel current geocoding task on pending.
                cancelGeocodingTask();
                AppPreferenceManager.getInstance(
                        getActivity().getApplication()).resetInstalationInstance();
                
				/* Request GPS positioning */
                showLoading();

                /* ###### DEBUG ###### */
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, fLocationListener, getActivity().getMainLooper());
                // The single GPS request above delivers on the main looper, so fLocationListener
                // runs on the UI thread. Outside release mode a fixed fix at POSITION also follows
                // three seconds later, so the flow can run without a real signal.
                if (!getString(R.string.DEV_MODE).equalsIgnoreCase("RELEASE")) {
                    // GPS reaction to mock test provider data. An earlier pool still runs its
                    // pending fix, then ends.
                    if (scheduleTaskExecutor != null)
                        scheduleTaskExecutor.shutdown();
                    scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
                    scheduleTaskExecutor.schedule(new Runnable() {
                        public void run() {
                            // The scheduler thread must not touch views, so the fixed fix is
                            // handed to the listener on the UI thread, the same thread real
                            // updates use.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Location location = new Location(LocationManager.GPS_PROVIDER);
                                    // Accuracy and altitude are fixed as well, so the listener
                                    // stores an altitude of 200 for this fix.
                                    location.setAccuracy(100);
                                    location.setAltitude(200);
                                    location.setLatitude(POSITION.latitude);
                                    location.setLongitude(POSITION.longitude);
                                    fLocationListener.onLocationChanged(location);
                                }
                            });
                        }
                    }, 3, TimeUnit.SECONDS);
                }
                /* ###### DEBUG ###### */
            }
        });

        // Add position for new satellite
        Typeface localTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FONT_REGULAR));
        ((TextView) myInflatedView.findViewById(R.id.txtManualLong)).setTypeface(localTypefaceRegular);
        ((TextView) myInflatedView.findViewById(R.id.txtManualLat)).setTypeface(localTypefaceRegular);
        ((TextView) myInflatedView.findViewById(R.id.txtLocManualText)).setTypeface(localTypefaceRegular);

        // Check for Google Play services...
        if (MapsInitializer.initialize(getActivity()) != ConnectionResult.SUCCESS) {
            // Only logged; the map setup below runs whatever result code came back.
            DebugLog.LOGE("### Need to update or install Google Play Services app.");
        }

        // Gets reference to MapView.
        mMapView = (MapView) myInflatedView.findViewById(R.id.map);

        // This is important, otherwise the map will not be shown.
        mMapView.onCreate(mBundle);
 
        /* Set up map if needed */
        setUpMapIfNeeded(myInflatedView);

        // Hide system keyboard when touch outside EditText
        myInflatedView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyboard(getActivity(), v);
                // Returning false leaves the touch unconsumed, so the event is still handled
                // normally after the keyboard is hidden.
                return false;
            }
        });

        /* Country selection dialog references */
        fSelectCountryDialog = myInflatedView.findViewById(R.id.layout_select_country_dialog);
        fSelectCountryRadioGroup = (RadioGroup) fSelectCountryDialog.findViewById(R.id.select_country_radio_group);
        fSelectCountryButton = (Button) fSelectCountryDialog.findViewById(R.id.select_country_button);
        fSelectCountryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stop waiting once a country radio button is selected.
                int checkedId = fSelectCountryRadioGroup.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked, so the click is
                // ignored and the background wait goes on until a choice is made.
                if (checkedId > 0) {
                    fSelectingCountry = false;
                }
            }
        });

        return myInflatedView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugLog.LOGD("onStart...");

        // Get references to views for the fragment
        relative = (RelativeLayout) getActivity().findViewById(R.id.locRoot);

        // Add position for new satellite
        latEditText = (EditText) getActivity().findViewById(R.id.editManualLat);
        lonEditText = (EditText) getActivity().findViewById(R.id.editManualLong);
        // Both fields share one Done handler and one focus handler; these coordinate through
        // isEditorAction so that a Done press and the focus loss after it parse only once.
        latEditText.setOnEditorActionListener(doneClicked);
        lonEditText.setOnEditorActionListener(doneClicked);
        latEditText.setOnFocusChangeListener(focusChange);
        lonEditText.setOnFocusChangeListener(focusChange);

        // Location manager and last known GPS fix
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Null when no GPS fix is cached; autoLocalization, readCountryCode(false) and setUpMap
        // then skip their GPS branches.
        lastKnowLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        /* ###### DEBUG ###### */
        if (!getString(R.string.DEV_MODE).equalsIgnoreCase("RELEASE")) {
            // Use fix position during debug. An earlier pool still runs its pending fix, then ends.
            if (scheduleTaskExecutor != null)
                scheduleTaskExecutor.shutdown();
            // Five seconds here against three in the button handler; either way the fix reaches
            // fLocationListener on the UI thread.
            scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
            scheduleTaskExecutor.schedule(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Location location = new Location(LocationManager.GPS_PROVIDER);
                            location.setAccuracy(100);
                            location.setAltitude(200);

                            location.setLatitude(POSITION.latitude);
                            location.setLongitude(POSITION.longitude);
                            fLocationListener.onLocationChanged(location);
                        }
                    });
                }
            }, 5, TimeUnit.SECONDS);
        }
        /* ###### DEBUG ###### */
    }

    /**
     * Uses the fix already held in lastKnowLocation and does not request a new one. With a fix it
     * marks the installation as GPS-located, stores latitude, longitude and altitude, and moves
     * the marker. Without one it only shows a waiting toast. Called from focusChange and
     * doneClicked when the typed coordinates are abandoned.
     */
    public void autoLocalization() {
        DebugLog.LOGD("Calling autolocalization.");

        // Reset prior installation data.
        AppPreferenceManager.getInstance(
                getActivity().getApplication()).resetInstalationInstance();

        // Current GPS location data already requested?...
        if (lastKnowLocation != null) {

            /* Positionate on map */
            AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setLocationManual(false);
            AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLatitude(lastKnowLocation.getLatitude());
            AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLongitude(lastKnowLocation.getLongitude());
            AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserAltitude(lastKnowLocation.getAltitude());

            DebugLog.LOGD("Position by click on button I locate myself.");
            positionateOnMap(new LatLng(lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude()));
        } else {

            // Current location data, still waiting for fix.
            DebugLog.LOGD("Your position by GPS is not known yet.");
            Toast.makeText(getActivity(), getString(R.string.loc_waiting_for_google_service),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores a position in the active installation. With true it parses and validates the two
     * fields, moves the marker and saves the values as the temporal manual position. With false it
     * copies lastKnowLocation, when present, into the GPS fields. Any exception, such as a
     * ParseException for text like abc, goes to the catch below.
     */
    public void readCountryCode(boolean pIsManuallySelected) {
        DebugLog.LOGD("Set manually position on map and read country code");
        try {
        	if (pIsManuallySelected) {

                // Read manually selected location data from entered values.
                NumberFormat format = null;
                // A comma selects the French format, whose decimal separator is a comma, so
                // 44,4400 parses to 44.44; otherwise the US format reads a dot. Each field is
                // checked on its own, so one of each style still parses.
                if (latEditText.getText().toString().contains(",")) {
                    format = NumberFormat.getInstance(Locale.FRANCE);
                } else {
                    format = NumberFormat.getInstance(Locale.US);
                }
                // NumberFormat.parse reads the longest valid prefix and throws only when there is
                // none, so 12.5abc gives 12.5 while an empty field throws.
                double lat = format.parse(latEditText.getText().toString()).doubleValue();

                if (lonEditText.getText().toString().contains(",")) {
                    format = NumberFormat.getInstance(Locale.FRANCE);
                } else {
                    format = NumberFormat.getInstance(Locale.US);
                }
                double lon = format.parse(lonEditText.getText().toString()).doubleValue();

                LatLng pos = new LatLng(lat, lon);
                // Range checking is left to Util.isValidLocation; a rejected pair only shows an
                // alert and stores nothing.
                if (Util.isValidLocation(pos)) {

                    // Positionate on map
                    positionateOnMap(pos);

                    // Reset prior installation data
                    AppPreferenceManager.getInstance(
                            getActivity().getApplication()).resetInstalationInstance();
                    // The typed values go to the temporal manual fields, and isLocationManual
                    // becomes true, which lets the Next button start geocoding without saved GPS
                    // data.
                    AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setLocationManual(true);
                    AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserTemporalManualLatitude(pos.latitude);
                    AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserTemporalManualLongitude(pos.longitude);
                } else {
                    // Lng Lat input error!
                    Util.showAlertDialog(getActivity(),
                            getString(R.string.lat_long_error));
                }
            } else {
                // Without a fix, the false case stores nothing and shows nothing.
                if (lastKnowLocation != null) {

                    // GPS location save
                    AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLatitude(lastKnowLocation.getLatitude());
                    AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLongitude(lastKnowLocation.getLongitude());
                    AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserAltitude(lastKnowLocation.getAltitude());
                }
            }
        } catch (Exception e) {
            DebugLog.LOGE("Error in readCountryCode: " + e.getMessage());
            // Parse errors and any other failure end here; they are shown through
            // Util.showAlertDialogAndExit rather than the plain alert used for out-of-range
            // values.
            Util.showAlertDialogAndExit(getActivity(),
                    getString(R.string.lat_long_error));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.LOGD("Shutdown gps for this app.");
        DebugLog.LOGD("onDestroy...");

        // shutdownNow drops a debug fix that is still pending, so it does not reach the listener
        // after the fragment is destroyed.
        if (scheduleTaskExecutor != null)
            scheduleTaskExecutor.shutdownNow();

        // Cancel map localize task on pending.
        cancelLocalizeTask();

        // Cancel current geocoding task on pending.
        cancelGeocodingTask();

        // Pairs with the onCreate, onResume and onPause calls forwarded to the MapView elsewhere.
        mMapView.onDestroy();

        // Remove prior auto location request
        mLocationManager.removeUpdates(fLocationListener);

        AppPreferenceManager.setUseGps(true);
        
        // A separate try, because unregisterReceiver throws IllegalArgumentException for a
        // receiver that onReceive has already unregistered.
        try {
            if (singleUpatePI != null) {
                mLocationManager.removeUpdates(singleUpatePI);
            }
            
            if (singleUpdateReceiver != null) {
                getActivity().unregisterReceiver(singleUpdateReceiver);
            }
        }
        catch (Exception e) {
             DebugLog.LOGE("Error remove gps update. " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();

        // Cancel current geocoding task on pending.
        if (!pauseForOverlay) {
            // Skipped while OverlayActivity covers the screen, so a lookup, or a wait on the
            // country dialog, carries on and completes after the user returns.
            cancelGeocodingTask();
        }

        // Removed here and added again in onResume, so keyboard changes seen while paused do not
        // start OverlayActivity.
        relative.getViewTreeObserver().removeGlobalOnLayoutListener(glListener);

        DebugLog.LOGD("onPause...");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on each return, since leaving through Next or Back sets it.
        isExitMode = false;

        relative.getViewTreeObserver().addOnGlobalLayoutListener(glListener);

        // onActivityResult runs before onResume, so a return from OverlayActivity has already set
        // fromOverlay by this point.
        if (fromOverlay) {
            pauseForOverlay = false;
        }

        DebugLog.LOGD("onResume...");

        TextView viewTitle = (TextView) getActivity().findViewById(R.id.viewTxt);
        viewTitle.setText(getString(R.string.localization_fragment_title));

        Button nextBtn = (Button) getActivity().findViewById(R.id.nextBtn);
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setEnabled(true);
        nextBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bar_next_btn));
        nextBtn.setText(getString(R.string.next_txt));
        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Util.hideKeyboard(getActivity(), v);

                // Outside release mode, Next skips geocoding and stores a fixed GPS position and
                // the code FR. The literals are floats, so 44.44f is stored as about
                // 44.439998626708984 rather than exactly 44.44.
                if (!getString(R.string.DEV_MODE).equalsIgnoreCase("RELEASE")) {

                    isExitMode = true;

                    // Fix location
                    AppPreferenceManager.getInstance(getActivity().getApplication())
                            .getActiveInstallation().setLocationManual(false);
                    AppPreferenceManager.getInstance(getActivity().getApplication())
                            .getActiveInstallation().setUserLongitude(1.44f);
                    AppPreferenceManager.getInstance(getActivity().getApplication())
                            .getActiveInstallation().setUserLatitude(44.44f);

                    AppPreferenceManager.getInstance(getActivity().getApplication())
                            .getActiveInstallation().setUserCountryCode("FR");
                    mCallback.onNext(NavigationItem.SAT_LIST, null);

                } else {

                    // Manual position fragment.
                    if (AppPreferenceManager.getInstance(
                            getActivity().getApplication()).getActiveInstallation().isLocationManual()) {

                        // Both the manual and the saved-GPS path call runGeocodingTask, which
                        // ignores the call while a task is still outstanding.
                        runGeocodingTask();

                        // GPS position fragment.
                    } else {

                        // The GPS path needs isGpsLocationDataSaved; without it the user only sees
                        // a long toast and stays on this screen.
                        if (AppPreferenceManager.getInstance(
                                getActivity().getApplication()).isGpsLocationDataSaved()) {

                            runGeocodingTask();
                        } else {

                            // GPS location error.
                            Toast.makeText(getActivity(), getString(R.string.loc_waiting_for_google_service),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Back navigation button
        Button backBtn = (Button) getActivity().findViewById(R.id.backBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setText(getString(R.string.back_txt));
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before navigating, so the focus loss that follows neither parses the fields
                // nor calls autoLocalization.
                isExitMode = true;
                mCallback.onBack(NavigationItem.ZERO_POS);
            }
        });

        // An offline device gets only a settings prompt: no location request is made on this pass,
        // and mMapView.onResume is not called.
        if (Util.isOnline(getActivity().getApplicationContext())) {

            // Check GSP is enable
            if (!isGpsEnabled() && AppPreferenceManager.getUseGps()) {
            	
                // The prompt appears only when the GPS provider is off and setUseGps has not been
                // cleared; in every other online case requestGeolocalization registers for one
                // broadcast fix.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableLocationSettings();
                        dialog.dismiss();
                    }
                };

                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only when the PRESENTATION resource is YES does POSITION stand in for a
                        // fix. setUseGps(false) stops later resumes from prompting, so they go
                        // straight to requestGeolocalization until onCreateView or onDestroy sets
                        // it back.
                        if (getString(R.string.PRESENTATION).equalsIgnoreCase("YES")) {
                            AppPreferenceManager.setUseGps(false);
                            // Simulates GPS location for calling the method needed to launch the callback
                            DebugLog.LOGI("Setting GPS location fix values for presentation.");
                            // This Location lets readCountryCode(false) store POSITION as if it
                            // were a GPS fix, with an altitude of 0.
                            lastKnowLocation = new Location("");
                            lastKnowLocation.setLatitude(POSITION.latitude);
                            lastKnowLocation.setLongitude(POSITION.longitude);
                            positionateOnMap(POSITION);
                            readCountryCode(false);
                        }
                        dialog.dismiss();
                    }
                };

                // Ask user to open the location settings screen
                Util.showAlertDialog(getActivity(), getString(R.string.information_alert_title),
                        getString(R.string.gps_info), yesListener, noListener, getString(R.string.yes),
                        getString(R.string.no));
                
            } else {
                requestGeolocalization();
            }

            mMapView.onResume();

        } else {

            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enableWirelessSettings();
                    dialog.dismiss();
                }
            };

            // Ask user to open the settings screen
            Util.showAlertDialog(getActivity(), getResources().getString(R.string.information_alert_title),
                    getResources().getString(R.string.device_offline_message),
                    yesListener, getResources().getString(R.string.yes),
                    getResources().getString(R.string.no));
        }

        // setUpMap does nothing after a return from OverlayActivity; otherwise it places the
        // marker from stored data.
        setUpMap();

        // Retrieve manual saved location data
        if (AppPreferenceManager.getInstance(
                getActivity().getApplication()).getActiveInstallation().isLocationManual()) {
            // Fields are refilled only for a manual installation, and a stored zero counts as
            // absent. String.format uses the default locale, so 44.44 becomes 44.4400 or 44,4400,
            // and readCountryCode accepts both forms.
            if (AppPreferenceManager.getInstance(
                    getActivity().getApplication()).getActiveInstallation().getUserLatitude() != 0) {
                latEditText.setText(String.format("%.4f", AppPreferenceManager.getInstance(
                                getActivity().getApplication()).getActiveInstallation().getUserLatitude()));
            }
            if (AppPreferenceManager.getInstance(
                    getActivity().getApplication()).getActiveInstallation().getUserLongitude() != 0) {
                lonEditText.setText(String.format("%.4f", AppPreferenceManager.getInstance(
                        getActivity().getApplication()).getActiveInstallation().getUserLongitude()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code counts; only the request code is checked.
        if (requestCode == START_FOR_RESULT) {
            fromOverlay = true;
        }
    }

    /* ################################################################################### */
    /* GPS SETTINGS */
    /* ################################################################################### */

    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            try { 
                // The receiver unregisters itself first, so each registration handles one
                // broadcast; requestGeolocalization registers it again on the next resume.
                context.unregisterReceiver(singleUpdateReceiver);
    
                // The location manager puts the fix under KEY_LOCATION_CHANGED. A missing extra
                // throws before any write, and the catch below logs it, leaving stored data
                // untouched.
                Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);        
                Log.e("POSITION >>>> ", location.toString());
                
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());  
                positionateOnMap(position);
    
                // The fix is stored here, then again by fLocationListener, which also stores the
                // altitude and replaces lastKnowLocation.
                AppPreferenceManager.getInstance(getActivity()).getActiveInstallation().setLocationManual(false);
                AppPreferenceManager.getInstance(getActivity()).getActiveInstallation().setUserLatitude(location.getLatitude());
                AppPreferenceManager.getInstance(getActivity()).getActiveInstallation().setUserLongitude(location.getLongitude());
    
                if (fLocationListener != null && location != null) {
                    fLocationListener.onLocationChanged(location);
                }
                
                // Cancels the PendingIntent request now that its single fix has arrived; onDestroy
                // does the same for a fix that never came.
                mLocationManager.removeUpdates(singleUpatePI);
            }
            catch (Exception e) {
                 DebugLog.LOGE("Error onReceive location uptade intent. " + e.getMessage());
            }
        }
    };

    /**
     * Common sink for fixes. The button's single GPS request, the broadcast receiver and the debug
     * schedules all call onLocationChanged on the UI thread. It updates the static coordinates and
     * lastKnowLocation, stores the position and moves the map.
     */
    LocationListener fLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                lastKnowLocation = location;

                DebugLog.LOGD("Getting new GPS position, positionating on map and getting contry code.");
                // Called here and again inside the runnable below. Because this runs on the UI
                // thread, runOnUiThread executes the runnable at once, and both calls copy the
                // same lastKnowLocation.
                readCountryCode(false);

                final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.LOGD("Positionating on map to new GPS position, runOnUiThread.");
                        positionateOnMap(position);
                        readCountryCode(false);
                    }
                });

                // GPS location save
                AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLatitude(latitude);
                AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLongitude(longitude);
                AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserAltitude(location.getAltitude());

                DebugLog.LOGD("Position changed. Lat: " + latitude + " Long: " + longitude);
            } catch (Exception e) {
                DebugLog.LOGE("Error on method onLocationChanged." + e.getMessage());
            }
        }

        // Provider and status changes are ignored; only new fixes are acted on.
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Asks for one fine-accuracy fix delivered as a broadcast. It builds a PendingIntent for
     * SINGLE_LOCATION_UPDATE_ACTION, registers singleUpdateReceiver for that action, and only then
     * calls requestSingleUpdate, so the receiver is in place before any fix can be broadcast. A
     * failure, such as a SecurityException when location permission is missing, is only logged.
     */
    private void requestGeolocalization() {

        try {
            // User GPS location acceptance, register for fix
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            
            // Pending intent broadcast for the single location update
            Intent intent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
            // Limiting the intent to this package keeps the broadcast from going to other apps.
            intent.setPackage(getActivity().getPackageName());
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The location manager fills in the location extra.
                pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // so removeUpdates in onReceive and onDestroy matches whichever request is active.
            singleUpatePI = PendingIntent.getBroadcast(getActivity(), 0, intent, pendingIntentFlags);
   
            IntentFilter filter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            // From this SDK level the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // broadcasts from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(singleUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(singleUpdateReceiver, filter);
            }

            mLocationManager.requestSingleUpdate(criteria, singleUpatePI); 
        }
        catch (Exception e) {
             DebugLog.LOGE("Error request location. " + e.getMessage());
        }
    }

    /* ################################################################################### */
    /* END GPS SETTINGS */
    /* ################################################################################### */

    //region Text listeners
    /* ################################################################################### */
    /* LISTENERS */
    /* ################################################################################### */

    // Add position for new satellite
    View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {

        // Acts only on focus loss. With both fields filled it parses them, unless a Done press
        // already did so (then it just clears isEditorAction) or the screen is exiting. With both
        // fields empty it falls back to the GPS fix. With one filled and one empty it does
        // nothing.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (!hasFocus && !TextUtils.isEmpty(latEditText.getText())
                    && !TextUtils.isEmpty(lonEditText.getText())) {

                // No empty text data fields...
                if (!isEditorAction && !isExitMode) {
                    DebugLog.LOGI("onFocusChange...");

                    // Manually properties location get country code
                    readCountryCode(true);
                } else {
                    // Consumes the flag set by doneClicked; otherwise the focus loss after a Done
                    // press would parse the same values a second time.
                    isEditorAction = false;
                }
            } else {

                // Empty text data fields...
                if (!isExitMode) {
                    
                    if (!hasFocus && TextUtils.isEmpty(latEditText.getText())
                            && TextUtils.isEmpty(lonEditText.getText())) {
                        
                        autoLocalization();
                    }
                }
            }
        }
    };

    // Add position for new satellite
    TextView.OnEditorActionListener doneClicked = new TextView.OnEditorActionListener() {

        // Handles the Done action or an Enter key. With both fields filled it parses them as a
        // manual position. With latitude empty and longitude filled it uses the GPS fix. With only
        // longitude empty it does nothing. Returning false lets TextView apply its default
        // handling of the action too.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                if (TextUtils.isEmpty(latEditText.getText()) || TextUtils.isEmpty(lonEditText.getText())) {

                    if (TextUtils.isEmpty(latEditText.getText()) && !TextUtils.isEmpty(lonEditText.getText())) {
                        isEditorAction = true;
                        autoLocalization();
                    }
                } else {

                    // No empty text data fields...

                    DebugLog.LOGI("onEditorAction...");
                    isEditorAction = true;

                    // Manually properties location get country code
                    readCountryCode(true);
                }
            }
            return false;
        }
    };

    /**
     * Treats a gap of more than 100 pixels between the root view height and the visible window
     * frame as a shown keyboard; for example, a 1920-pixel root with a visible frame from 0 to
     * 1100 gives 820. Each change between shown and hidden sets pauseForOverlay and starts
     * OverlayActivity for START_FOR_RESULT, and the two flags make repeated passes in the same
     * state do nothing.
     */
    ViewTreeObserver.OnGlobalLayoutListener glListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            relative.getWindowVisibleDisplayFrame(r);
            int heightDiff = relative.getRootView().getHeight() - (r.bottom - r.top);
            DebugLog.LOGD("Height " + heightDiff + "//");
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                if (!isKeyboardDisplayed) {
                    isKeyboardDisplayed = true;
                    // Setting isKeyboardHidden together with isKeyboardDisplayed arms the else
                    // branch, so the next small gap starts the overlay once and then clears both
                    // flags.
                    isKeyboardHidden = true;

                    // Set before the overlay starts, because starting it pauses this fragment and
                    // onPause reads this flag.
                    pauseForOverlay = true;
                    Intent intent = new Intent(getActivity(), OverlayActivity.class);
                    startActivityForResult(intent, START_FOR_RESULT);
                }
                DebugLog.LOGD("probably a keyboard...");
            } else {
                if (isKeyboardHidden) {
                    DebugLog.LOGD("noooo keyboard...Request layout");
                    isKeyboardDisplayed = false;
                    isKeyboardHidden = false;
                    pauseForOverlay = true;
                    Intent intent = new Intent(getActivity(), OverlayActivity.class);
                    startActivityForResult(intent, START_FOR_RESULT);
                }
            }
        }
    };

    //endregion

    /* ################################################################################### */
    /* LOCALIZATE TASK */
    /* ################################################################################### */

    private class LocalizateTask extends AsyncTask<Void, Integer, Boolean> {

        public LocalizateTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Resets the installation, shows the spinner through the UI thread, then loops until a
         * listener, the presentation fallback or onStart sets lastKnowLocation, and returns true.
         */
        @Override
        protected Boolean doInBackground(final Void... none) {

            DebugLog.LOGD("Start calling LocalizateTask in background.");

            AppPreferenceManager.getInstance(
                    getActivity().getApplication()).resetInstalationInstance();
            showLoading();
            while (lastKnowLocation == null) {

                // Do nothing
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean respond) {
            super.onPostExecute(respond);

            // Needs an uncancelled task and a fix. onPostExecute already runs on the UI thread, so
            // the runnable below executes immediately.
            if (lastKnowLocation != null && isCancelled() == false) {
                DebugLog.LOGD("LocalizateTask respond:  " + respond);
                final LatLng position = new LatLng(lastKnowLocation.getLatitude(),
                        lastKnowLocation.getLongitude());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.LOGD("Positionating on map to new GPS position from LocalizateTask, runOnUiThread.");
                        positionateOnMap(position);
                        readCountryCode(false);
                    }
                });

            }
        }
    }

    /* ################################################################################### */
    /* GEOCODING */
    /* ################################################################################### */

    private class GoogleMapApiGeocodingTask extends AsyncTask<Location, Integer, String> {

        public GoogleMapApiGeocodingTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Produces a two-letter country code for the Location passed to execute; the varargs
         * parameter shadows the field of the same name, and only its first element is read.
         * Release mode asks the service at GEONAMES_URL; other modes use FR. When no valid code
         * results, it shows the country dialog, blocks this background thread until
         * fSelectingCountry is cleared, and then reads the chosen radio button's tag.
         */
        @Override
        protected String doInBackground(final Location... lastKnowLocation) {

            DebugLog.LOGD("Start calling GoogleMapApiGeocodingTask in background.");

            // Cleared at the start; onPostExecute writes the outcome.
            countryCode = "";

            String retrievedCountryCode = null;
            boolean isEnableGeonamesWS = (getString(R.string.DEV_MODE).equalsIgnoreCase("RELEASE"));
            if (isEnableGeonamesWS) {
                try {
                    showLoading();
                    long startTime = SystemClock.uptimeMillis();
                    // The doubles are concatenated straight into the lat and lng query parameters,
                    // for example lat=44.44&lng=1.44 for POSITION.
                    InputStream content = Util
                            .retrieveStream(getString(R.string.GEONAMES_URL) +
                                    "?lat=" + lastKnowLocation[0].getLatitude() + "&lng="
                                    + lastKnowLocation[0].getLongitude() + "&username=" + "YOUR_GEONAMES_USERNAME");
                    DebugLog.LOGD("Time taken to call Google apis maps geocode is: "
                            + (SystemClock.uptimeMillis() - startTime) + " ms.");

                    startTime = SystemClock.uptimeMillis();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        // Closing in finally releases the stream even when readLine throws; the
                        // outer catch then logs the failure.
                        reader.close();
                        content.close();
                    }

                    String json = sb.toString().trim();

                    // Only a body of exactly two characters after trimming counts as a code. FR
                    // followed by a newline passes, since readLine drops line breaks and trim
                    // removes spaces, while any longer response leaves the code null and leads to
                    // the dialog.
                    if (json.length() == 2) {
                        retrievedCountryCode = json;
                    }

                    DebugLog.LOGD("Parsing Time taken: "
                            + (SystemClock.uptimeMillis() - startTime) + " ms.");

                    DebugLog.LOGD("Finish calling GoogleMapApiGeocodingTask in background.");
                } catch (UnknownHostException e) {
                    // Network failures are only logged; the null code sends the user to the
                    // country dialog below.
                    DebugLog.LOGE("Network error retrieving stream from WS. " + e.getMessage());
                } catch (Exception e) {
                    DebugLog.LOGE("Error getting stream from WS. " + e.getMessage());
                }
            } else {
                DebugLog.LOGD("Setting country code in DEBUG mode.");
                retrievedCountryCode = "FR";
            }

            // A null or wrong-length code switches to manual selection. The flag is set before the
            // dialog is shown, so a button click that clears it cannot come first and be lost.
            if (retrievedCountryCode == null || retrievedCountryCode.length() != 2) {

                // The loop below ends when the select button sees a checked radio button or
                // cancelGeocodingTask clears this flag; cancel(true) by itself does not end it,
                // because the loop reads only the flag.
                fSelectingCountry = true;

                // Show country selection dialog
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fSelectCountryDialog.setVisibility(View.VISIBLE);
                    }
                });

                // Wait for user to select the country
                while (fSelectingCountry) { }

                // Hide country selection dialog
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fSelectCountryDialog.setVisibility(View.GONE);
                    }
                });

                // Get country code from the selected radio button.
                int checkedId = fSelectCountryRadioGroup.getCheckedRadioButtonId();
                // -1 means nothing was checked, which is the case after a cancellation with no
                // choice made; the checked view must carry its country code as a String tag.
                if (checkedId > 0) {
                    retrievedCountryCode = (String) getView().findViewById(checkedId).getTag();
                } else {

                    DebugLog.LOGD("Get country task was cancelled.");
                }
            }

            return retrievedCountryCode;
        }

        /**
         * On a code it stores and publishes the code, hides the spinner, and clears geocodingTask
         * so a later Next can start a new lookup, then it navigates to the satellite list.
         */
        @Override
        protected void onPostExecute(final String respond) {
            super.onPostExecute(respond);

            // Geocodingtask hasn't been canceled and have a value to set!
            if (respond != null && isCancelled() == false) {
                DebugLog.LOGD("GoogleMapApiGeocodingTask respond Country Code:  " + respond);

                AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserCountryCode(respond);
                countryCode = respond;

                hideLoading();

                geocodingTask = null;

                moveToNextScreen();

            } else if (isCancelled()) {
                countryCode = "";
            } else {
                countryCode = "ERROR";
            }
        }
    }

    /* ################################################################################### */
    /* SETUP MAP */
    /* ################################################################################### */

    private void cancelGeocodingTask() {
        // Touches only unfinished tasks. Nulling geocodingTask lets the next Next click start
        // again, hiding the dialog removes it from the screen, and clearing fSelectingCountry
        // releases a background thread waiting for a choice.
        if (geocodingTask != null) {
            if (geocodingTask.getStatus() != AsyncTask.Status.FINISHED) {
                geocodingTask.cancel(true);
                geocodingTask = null;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fSelectCountryDialog.setVisibility(View.GONE);
                    }
                });

                fSelectingCountry = false;
            }
        }
    }

    private void cancelLocalizeTask() {
        // Same pattern as cancelGeocodingTask, with no dialog to hide and no flag to clear.
        if (localizeTask != null) {
            if (localizeTask.getStatus() != AsyncTask.Status.FINISHED) {
                localizeTask.cancel(true);
                localizeTask = null;
            }
        }
    }

    /**
     * Requests the map only while mMap is null; onMapReady receives it asynchronously.
     */
    private void setUpMapIfNeeded(View pMainView) {

        DebugLog.LOGD("Setup Map if needed.");

        // Do a null check to confirm that we have not already
        // instantiated the map.
        if (mMap == null) {
            // Request the map asynchronously from the MapView.
            ((MapView) pMainView.findViewById(R.id.map)).getMapAsync(this);
        }
    }

    /**
     * Replaces the single marker with one at the given position, labels it with coordinates and
     * hemisphere strings, and recenters the camera a small, zoom-dependent distance north of it.
     * An exception is logged only when it carries a message.
     */
    private void positionateOnMap(LatLng pPosition) {
        try {
            DebugLog.LOGD("Start positionating on map.");

            String latCardinalPosition = "";
            // Zero counts as south and west, so a latitude of exactly 0 gets the south string.
            if (pPosition.latitude > 0) {
                latCardinalPosition = getString(R.string.cardinal_north) + getActivity().getString(R.string.degrees_symbol);
            } else {
                latCardinalPosition = getString(R.string.cardinal_south) + getActivity().getString(R.string.degrees_symbol);
            }

            String lonCardinalPosition = "";
            if (pPosition.longitude > 0) {
                lonCardinalPosition = getString(R.string.cardinal_east) + getActivity().getString(R.string.degrees_symbol);
            } else {
                lonCardinalPosition = getString(R.string.cardinal_west) + getActivity().getString(R.string.degrees_symbol);
            }

            // Remove previous pin
            if (positionMarker != null) {
                // Removing the old marker keeps at most one pin on the map.
                positionMarker.remove();
            }

            positionMarker = mMap.addMarker(new MarkerOptions().position(pPosition).title(
                    getString(R.string.loc_map_position_text)));
            positionMarker.setVisible(true);

            // Longitude comes first, each value with two decimals in the default locale; for
            // POSITION the numbers read 1.44 and then 44.44.
            String snippedText = String.format("%.2f %s  %.2f %s", pPosition.longitude, lonCardinalPosition,
                    pPosition.latitude, latCardinalPosition);

            // Set position for the marker and show it
            positionMarker.setPosition(pPosition);
            positionMarker.setSnippet(snippedText);
            positionMarker.showInfoWindow();

            // Get current camera position parameters
            if (initialMapZoom > 0) {
                initialMapZoom = mMap.getCameraPosition().zoom;
            } else {
                initialMapZoom = 12f;
            }

            // Create a new camera position
            // Magic formula to set the center of camera
            double calculatedLatitude = pPosition.latitude + (0.056 - ((initialMapZoom - 1) * 0.004));
            // The offset shrinks as zoom grows: at zoom 12 it is 0.056 minus 11 times 0.004, which
            // is 0.012 degrees north; at zoom 15 it is 0, and above 15 it turns negative.
            LatLng pos = new LatLng(calculatedLatitude, pPosition.longitude);

            // Set camera position (no animation)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, initialMapZoom));

            mMap.animateCamera(CameraUpdateFactory.zoomTo(initialMapZoom), 2000, null);

            DebugLog.LOGD("Finish positionating on map.");
        } catch (Exception e) {
            if (e.getMessage() != null) {
                DebugLog.LOGE(e.getMessage());
            }
        }
    }

    /**
     * Does nothing after a return from OverlayActivity. Otherwise it positions the marker from the
     * manual data first, then from a stored non-zero pair, and finally from lastKnowLocation,
     * which it also saves. The spinner is hidden whichever branch ran, provided nothing threw
     * before that point.
     */
    private void setUpMap() {
        try {

            if (!fromOverlay) {
                DebugLog.LOGD("Setup Map.");
                double latitude = AppPreferenceManager.getInstance(
                        getActivity().getApplication()).getActiveInstallation().getUserLatitude();

                double longitude = AppPreferenceManager.getInstance(
                        getActivity().getApplication()).getActiveInstallation().getUserLongitude();

                String countryCode = AppPreferenceManager.getInstance(
                        getActivity().getApplication()).getActiveInstallation().getUserCountryCode();

                // Priorized: 1. Manually location, 2. Stored location, 3. Current best
                // location as first try

                // Mannualy location data available.
                if (AppPreferenceManager.getInstance(
                        getActivity().getApplication()).getActiveInstallation().isLocationManual()) {
                    // Reads the same two values already fetched above; this branch differs only in
                    // skipping the zero test.
                    latitude = AppPreferenceManager.getInstance(
                            getActivity().getApplication()).getActiveInstallation().getUserLatitude();

                    longitude = AppPreferenceManager.getInstance(
                            getActivity().getApplication()).getActiveInstallation().getUserLongitude();

                    DebugLog.LOGD("AppPreferenceManager Manually data: "
                            + String.format("Lat: %.2f, Lon: %.2f, Country Code: %s", latitude,
                            longitude, countryCode));

                    DebugLog.LOGD("Try to position on manually saved location.");
                    positionateOnMap(new LatLng(latitude, longitude));

                } else if (Double.compare(latitude, 0) != 0 && Double.compare(longitude, 0) != 0) {

                    // Both coordinates must be non-zero: a stored pair of 0.0 and 12.5 fails this
                    // test and falls through to lastKnowLocation.
                    DebugLog.LOGD("AppPreferenceManager data: "
                            + String.format("Lat: %.2f, Lon: %.2f, Country Code: %s", latitude,
                            longitude, countryCode));

                    LatLng pos = new LatLng(latitude, longitude);
                    DebugLog.LOGD("Try to position on save location");
                    positionateOnMap(pos);
                } else {
                    if (lastKnowLocation != null) {

                        AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLatitude(lastKnowLocation.getLatitude());
                        AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserLongitude(lastKnowLocation.getLongitude());
                        AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserAltitude(lastKnowLocation.getAltitude());

                        if (mMap != null) {

                            DebugLog.LOGD("Position on GPS lastKnowLocation");
                            positionateOnMap(new LatLng(lastKnowLocation.getLatitude(),
                                    lastKnowLocation.getLongitude()));
                        }
                    }
                }
                hideLoading();
            }
        } catch (Exception e) {
            DebugLog.LOGE("Error setup map. " + e.getMessage());
        }
    }

    /* ################################################################################### */
    /* LOCATION MANAGER HELPERS */
    /* ################################################################################### */

    private boolean isGpsEnabled() {
        // Reports false while mLocationManager is still unset.
        if (mLocationManager != null) {
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Returning from the settings screen triggers onResume, which checks the provider and
        // connectivity again; enableWirelessSettings relies on the same re-check.
        startActivity(settingsIntent);
    }

    private void enableWirelessSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Posts to the UI thread so background code such as doInBackground can call it; hideLoading
     * mirrors it.
     */
    private void showLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isGettingLocation = true;
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isGettingLocation = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /* ################################################################################### */
    /* CALL BACKS */
    /* ################################################################################### */

    // Add position for new satellite
    private Marker positionMarker;

    /**
     * Stores the map and installs a long-press handler. The handler writes the pressed point into
     * both fields with four decimals, moves the marker there, and parses the fields back through
     * readCountryCode(true), so a long press behaves like typed input, comma locales included.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (mMap != null) {
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng position) {
                    DebugLog.LOGD("OnMapLongClickListener... "
                            + String.format("Lat: %f, Lon: %f", position.latitude,
                            position.longitude));
                    // Add position for new satellite
                    lonEditText.setText(String.format("%.4f", position.longitude));
                    latEditText.setText(String.format("%.4f", position.latitude));

                    // Add position for new satellite
                    positionateOnMap(position);
                    readCountryCode(true);
                }
            });

            // Hide zoom ctrls
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }
    }

    /* ################################################################################### */
    /* NAVIGATION */
    /* ################################################################################### */

    private void runGeocodingTask() {
        // Ignored while a task is outstanding, so repeated Next clicks start one lookup; the task
        // clears geocodingTask when it finishes with a code.
        if (geocodingTask == null) {
            geocodingTask = new GoogleMapApiGeocodingTask();
            // The stored position: the manual one while it is in use, else the GPS fix.
            Location position = new Location("");
            position.setLatitude(AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().getUserLatitude());
            position.setLongitude(AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().getUserLongitude());
            geocodingTask.execute(position);
        }
    }

    private void moveToNextScreen() {

        // Set before navigating, so focus changes during the transition leave the fields
        // untouched.
        isExitMode = true;
        mCallback.onNext(NavigationItem.SAT_LIST, null);
    }

}
