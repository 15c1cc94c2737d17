/*
 * Exercises the wizard's location step, opened as the home screen's multi-focus button opens it,
 * with Robolectric's location manager acting as the GPS. The tests feed fixes, type coordinates or
 * long-press the map. They then check the single marker, the position and manual flag on the
 * Installation singleton, and the country code set once Next is pressed. openWizard replays the
 * intent from the home screen; type fills both fields and sends Done; map and pin reach the
 * GoogleMap through getMapAsync and reflection; idle runs the main looper. Only the tests that
 * leave the step start the server.
 */
package com.bririnex.quicksat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bririnex.quicksat.CahorsVisiosatActivity;
import com.bririnex.quicksat.R;
import com.bririnex.quicksat.TestSupport;
import com.bririnex.quicksat.WizardActivity;
import com.bririnex.quicksat.entity.Installation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // The provider is enabled for every test, so opening the wizard raises no GPS alert; the
        // last test turns it off first.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void gpsFixIsPlacedStoredAndLookedUp() throws Exception {
        TestSupport.startServer();
        final WizardActivity wizard = openWizard();
        gps.simulateLocation(fix(48.8566, 2.3522));
        // Idling lets the location update reach the fragment before the marker is read.
        idle();
        Marker pin = pin(wizard);
        assertEquals(new LatLng(48.8566, 2.3522), pin.getPosition());
        assertEquals(wizard.getString(R.string.loc_map_position_text), pin.getTitle());
        // 48.86 does not occur in 48.8566, so this proves the latitude is shown rounded; 2.35
        // would also match the raw longitude 2.3522.
        assertTrue(pin.getSnippet(), pin.getSnippet().contains("2.35") && pin.getSnippet().contains("48.86"));
        assertEquals(48.8566, Installation.getInstance().getUserLatitude(), 0);

        wizard.findViewById(R.id.nextBtn).performClick();
        TestSupport.waitFor(() -> current(wizard) instanceof SatelliteListFragment);
        // The country code is set only after Next, from the lookup of the fix position.
        assertEquals("FR", Installation.getInstance().getUserCountryCode());
    }

    @Test
    public void typedPositionIsLookedUpInsteadOfGpsFix() throws Exception {
        TestSupport.startServer();
        final WizardActivity wizard = openWizard();
        gps.simulateLocation(fix(48.8566, 2.3522));
        idle();
        // A comma as the decimal mark is accepted: "52,52" is stored as 52.52, and the typed
        // position replaces the earlier GPS fix.
        type(wizard, "52,52", "13.405");
        assertTrue(Installation.getInstance().isLocationManual());
        assertEquals(52.52, Installation.getInstance().getUserLatitude(), 1e-9);
        assertEquals(13.405, Installation.getInstance().getUserLongitude(), 1e-9);
        assertEquals(new LatLng(52.52, 13.405), pin(wizard).getPosition());

        wizard.findViewById(R.id.nextBtn).performClick();
        TestSupport.waitFor(() -> current(wizard) instanceof SatelliteListFragment);
        // The lookup uses the typed position rather than the fix, which gives DE instead of FR.
        assertEquals("DE", Installation.getInstance().getUserCountryCode());
    }

    @Test
    public void typedTextNoNumberAlertsAndEmptyFieldsFallBackToGps() throws Exception {
        WizardActivity wizard = openWizard();
        gps.simulateLocation(fix(48.8566, 2.3522));
        idle();
        // A latitude that is not a number raises the lat_long_error alert and leaves the manual
        // flag off.
        type(wizard, "abc", "2");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(wizard.getString(R.string.lat_long_error), shadowOf(alert).getMessage());
        // The exit alert's only button is "close" (System.exit: never clicked here).
        assertEquals(wizard.getString(R.string.close), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(Installation.getInstance().isLocationManual());

        type(wizard, "52.52", "13.405");
        assertTrue(Installation.getInstance().isLocationManual());
        EditText lat = (EditText) wizard.findViewById(R.id.editManualLat);
        EditText lon = (EditText) wizard.findViewById(R.id.editManualLong);
        // Both fields are emptied, and focus then moves from latitude to longitude, so the
        // latitude field loses focus.
        lat.setText("");
        lon.setText("");
        lat.requestFocus();
        lon.requestFocus();
        idle();
        // With both fields empty the position falls back to the GPS fix, 48.8566.
        assertFalse(Installation.getInstance().isLocationManual());
        assertEquals(48.8566, Installation.getInstance().getUserLatitude(), 0);
    }

    @Test
    public void longPressOnMapMakesManualPosition() throws Exception {
        WizardActivity wizard = openWizard();
        gps.simulateLocation(fix(48.8566, 2.3522));
        idle();
        MapView mapView = (MapView) wizard.findViewById(R.id.map);
        // With no touch under way the stand-in's long press is at the view centre: the camera target.
        LatLng target = map(wizard).getCameraPosition().target;
        assertTrue(mapView.performLongClick());
        idle();
        // String.format uses the default locale, which is the one the fields' text is written in,
        // so the two strings can be compared.
        String lat = String.format("%.4f", target.latitude);
        String lon = String.format("%.4f", target.longitude);
        assertEquals(lat, ((EditText) wizard.findViewById(R.id.editManualLat)).getText().toString());
        assertEquals(lon, ((EditText) wizard.findViewById(R.id.editManualLong)).getText().toString());
        assertTrue(Installation.getInstance().isLocationManual());
        // The installation holds the four-decimal values read back from the text, not the raw
        // camera target.
        assertEquals(Double.parseDouble(lat), Installation.getInstance().getUserLatitude(), 0);
        assertEquals(Double.parseDouble(lon), Installation.getInstance().getUserLongitude(), 0);
        assertEquals(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)), pin(wizard).getPosition());
    }

    @Test
    public void noCountryAtSeaOpensCountryDialog() throws Exception {
        TestSupport.startServer();
        final WizardActivity wizard = openWizard();
        // The lookup finds no country for this position, so Next must open the country dialog
        // instead of moving on.
        type(wizard, "45.0", "-30.0");
        wizard.findViewById(R.id.nextBtn).performClick();
        final View dialog = wizard.findViewById(R.id.layout_select_country_dialog);
        TestSupport.waitFor(() -> dialog.getVisibility() == View.VISIBLE);
        // Countries in the dialog are found by a tag equal to their code.
        dialog.findViewWithTag("PT").performClick();
        dialog.findViewById(R.id.select_country_button).performClick();
        TestSupport.waitFor(() -> current(wizard) instanceof SatelliteListFragment);
        // Once confirmed, the dialog is hidden and the chosen code is kept.
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals("PT", Installation.getInstance().getUserCountryCode());
    }

    @Test
    public void gpsOffOrOfflineOfferSettingsAndBackGoesHome() throws Exception {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WizardActivity wizard = openWizard();
        // With GPS off, the gps_info alert's positive button asks for the location source
        // settings.
        assertEquals(wizard.getString(R.string.gps_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());

        ConnectivityManager network = (ConnectivityManager) wizard.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network gives the offline alert; a second wizard is opened because the
        // check is made when the wizard opens.
        shadowOf(network).setActiveNetworkInfo(null);
        wizard = openWizard();
        assertEquals(wizard.getString(R.string.device_offline_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());

        wizard.findViewById(R.id.backBtn).performClick();
        idle();
        // Back on the location step finishes the wizard, as it does from the home screen's entry.
        assertTrue(wizard.isFinishing());
    }

    /** Types a position into the two fields and presses Done on the latitude. */
    public static void type(WizardActivity wizard, String latitude, String longitude) {
        EditText lat = (EditText) wizard.findViewById(R.id.editManualLat);
        ((EditText) wizard.findViewById(R.id.editManualLong)).setText(longitude);
        lat.setText(latitude);
        // Done is sent only after both fields hold text.
        lat.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The home screen picks the multi-focus antenna and opens the wizard on the location step. */
    public static WizardActivity openWizard() {
        CahorsVisiosatActivity home = Robolectric.buildActivity(CahorsVisiosatActivity.class).setup().get();
        // The intent the home screen would start is captured and used to build the wizard, so the
        // wizard gets the extras of the multi-focus choice.
        home.findViewById(R.id.multiAntenna).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(WizardActivity.class, next).setup().get();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Fragment current(WizardActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static GoogleMap map(WizardActivity wizard) {
        // The one-element array lets the callback hand the map out; if the callback does not run
        // during idle, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) wizard.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    /** The one marker the map holds (the stand-in's marker list is package-private). */
    @SuppressWarnings("unchecked")
    private static Marker pin(WizardActivity wizard) throws Exception {
        // getMarkers is not public, so it is made accessible and called through reflection.
        Method markers = GoogleMap.class.getDeclaredMethod("getMarkers");
        markers.setAccessible(true);
        List<Marker> list = (List<Marker>) markers.invoke(map(wizard));
        // The screen must keep exactly one marker: a new position moves it instead of adding
        // another.
        assertEquals(1, list.size());
        return list.get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
