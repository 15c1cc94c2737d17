package com.bririnex.quicksat;

import static com.bririnex.quicksat.fragments.LocalizationTest.openWizard;
import static com.bririnex.quicksat.fragments.LocalizationTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.Util;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void typedTextIsReadWithCommaOrPointRules() {
        WizardActivity wizard = openWizard();
        Installation site = Installation.getInstance();
        // A comma: French rules (US rules would read "44,4400" as 444400).
        type(wizard, "44,4400", "-1,5");
        assertEquals(44.44, site.getUserLatitude(), 1e-9);
        assertEquals(-1.5, site.getUserLongitude(), 1e-9);
        // A point: US rules (French ones would stop at it); each field picks its own.
        type(wizard, "-33.5", "151,25");
        assertEquals(-33.5, site.getUserLatitude(), 1e-9);
        assertEquals(151.25, site.getUserLongitude(), 1e-9);
        // Reading stops at the first character it cannot use.
        type(wizard, "10.5abc", "20");
        assertEquals(10.5, site.getUserLatitude(), 1e-9);
        // "NaN" reads as a number but no valid location: a plain alert, the position kept.
        type(wizard, "NaN", "20");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.ok_text), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(10.5, site.getUserLatitude(), 1e-9);
    }

    @Test
    public void validLocationBoundsAreInclusiveAndNaNInvalid() {
        assertTrue(Util.isValidLocation(new LatLng(90, 180)));
        assertTrue(Util.isValidLocation(new LatLng(-90, -180)));
        assertFalse(Util.isValidLocation(new LatLng(Double.NaN, 0)));
        assertFalse(Util.isValidLocation(new LatLng(0, Double.NaN)));
    }

    @Test
    public void savedLocationChecks() {
        AppPreferenceManager prefs = AppPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        Installation site = prefs.getActiveInstallation();
        // A zero coordinate counts as unsaved.
        site.setUserLatitude(48.85);
        assertFalse(prefs.isLocationSaved());
        assertFalse(prefs.isGpsLocationDataSaved());
        // A GPS position needs no country; the full location data does.
        site.setUserLongitude(2.35);
        assertTrue(prefs.isLocationSaved());
        assertTrue(prefs.isGpsLocationDataSaved());
        assertFalse(prefs.isCountryCodeSaved());
        assertFalse(prefs.isLocationDataSaved());
        site.setUserCountryCode("FR");
        assertTrue(prefs.isCountryCodeSaved());
        assertTrue(prefs.isLocationDataSaved());
        assertFalse(prefs.isLocationManualDataSaved());
        // The manual position is read in place of the GPS one, and needs the country.
        site.setLocationManual(true);
        site.setUserTemporalManualLatitude(52.52);
        site.setUserTemporalManualLongitude(13.4);
        assertTrue(prefs.isLocationManualDataSaved());
        assertFalse(prefs.isGpsLocationDataSaved());
        site.setUserCountryCode(null);
        assertFalse(prefs.isLocationManualDataSaved());
        site.setUserCountryCode("DE");
        site.setUserTemporalManualLongitude(0);
        assertFalse(prefs.isLocationManualDataSaved());
        assertFalse(prefs.isLocationSaved());
    }
}
