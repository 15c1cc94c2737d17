/*
 * Checks the rules AppPreferenceManager keeps around the active Installation: the default antenna
 * lists, the choice of app language, what each of the two resets clears, and when the calculus
 * counts as ready for an antenna mode. Each test starts and ends with TestSupport.resetApp. setUp
 * takes the manager and its active installation, and the tests change them directly.
 */
package com.bririnex.quicksat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.TestSupport;
import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Antenna.CahorsMode;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PreferencesRulesTest {

    private Application app;
    private AppPreferenceManager prefs;
    private Installation installation;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferenceManager.getInstance(app);
        installation = prefs.getActiveInstallation();
    }

    /** A test that keeps the singletons of the one before must not get its language. */
    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void antennaListsHoldTheModelsWithTheirAlphasInOrder() {
        String name = app.getString(R.string.antenna_list_name);
        String[] titles = {name + " SMC 40", name + " SMC 55", name + " SMC 65", name + " SMC 70", name + " SMC 80",
                name + " SMC 100", name + " SMC 120", name + " Bisat", app.getString(R.string.antenna_name_another)};
        // One alpha per title, in list order; the final "another" entry has 0.
        int[] alphas = {13, 9, 9, 8, 7, 26, 9, 14, 0};
        List<Antenna> mono = new ArrayList<Antenna>(prefs.getDefaultMonoAntenaList());
        assertEquals(titles.length, mono.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], mono.get(i).getTitle());
            // The title is passed as the assertion message, so a failure names the antenna whose
            // alpha is wrong.
            assertEquals(titles[i], alphas[i], mono.get(i).getAlpha());
            assertEquals(CahorsMode.MONO, mono.get(i).getMode());
        }
        List<Antenna> multi = new ArrayList<Antenna>(prefs.getDefaultMultiAntenaList());
        assertEquals(1, multi.size());
        assertEquals(name + " SMC Bigbisat", multi.get(0).getTitle());
        assertEquals(CahorsMode.MULTI, multi.get(0).getMode());
        assertEquals(13, multi.get(0).getAlpha());
    }

    private String languageWith(Locale device, String stored) {
        // The stored choice is written with commit before the default locale changes, so
        // getAppLanguage reads both in their new state.
        app.getSharedPreferences("CahorsVisiosatAppData", Context.MODE_PRIVATE).edit()
                .putString(AppPreferenceManager.APP_LANGUAGE, stored).commit();
        Locale.setDefault(device);
        return prefs.getAppLanguage();
    }

    @Test
    public void appLanguageFallsBackToDefaultAndKeepsTheStoredChoice() {
        Locale saved = Locale.getDefault();
        try {
            // With German as the device language, the answer is de.
            assertEquals("de", languageWith(Locale.GERMAN, ""));
            // The first answer is stored: it wins over a later device language.
            Locale.setDefault(Locale.FRENCH);
            // The device language has moved to French, but the de stored by the call above still
            // wins.
            assertEquals("de", prefs.getAppLanguage());
            // A device language such as Spanish falls back to the default_language resource.
            assertEquals(app.getString(R.string.default_language), languageWith(new Locale("es"), ""));
            // A stored fr is returned even though the device language is Spanish.
            assertEquals("fr", languageWith(new Locale("es"), "fr"));
        } finally {
            // The default locale is put back even if an assertion fails, so later tests in the
            // same JVM keep their language.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void manualSwitchAndResets() throws Exception {
        Antenna antenna = new Antenna("A", CahorsMode.MULTI, 13);
        List<Satellite> satellites = Collections.singletonList(new Satellite());
        installation.setSelectedAnntena(antenna);
        installation.setUserLatitude(45.0);
        installation.setUserLongitude(1.5);
        installation.setUserTemporalManualLatitude(48.8);
        installation.setUserTemporalManualLongitude(2.3);
        installation.setLocationManual(true);
        // With the manual flag on, the getters return the temporary manual values 48.8 and 2.3,
        // not the 45.0 and 1.5 stored before.
        assertEquals(48.8, installation.getUserLatitude(), 0);
        assertEquals(2.3, installation.getUserLongitude(), 0);
        installation.setUserCountryCode("FR");
        installation.setSelectedSatellites(satellites);
        installation.setManuallyAddedSatellites(satellites);
        installation.setSelectedEmplacement(new Emplacement());
        File image = new File(app.getDir(app.getString(R.string.images_folder), Context.MODE_PRIVATE), "LNBImage.png");

        assertTrue(image.createNewFile());
        // resetCalculusValues deletes LNBImage.png and the emplacement but keeps the country and
        // the selected satellites.
        prefs.resetCalculusValues();
        assertFalse(image.exists());
        assertNull(installation.getSelectedEmplacement());
        assertEquals("FR", installation.getUserCountryCode());
        assertEquals(satellites, installation.getSelectedSatellites());
        // Turning the flag off brings back 45.0 and 1.5, so the calculus reset left both pairs of
        // coordinates alone.
        installation.setLocationManual(false);
        assertEquals(45.0, installation.getUserLatitude(), 0);
        assertEquals(1.5, installation.getUserLongitude(), 0);

        installation.setLocationManual(true);
        assertTrue(image.createNewFile());
        // resetInstalationInstance also deletes the image, and it clears the satellites, the
        // country, the manual flag and the coordinates.
        prefs.resetInstalationInstance();
        assertFalse(image.exists());
        assertNull(installation.getSelectedSatellites());
        assertNull(installation.getUserCountryCode());
        assertFalse(installation.isLocationManual());
        assertEquals(0, installation.getUserLatitude(), 0);
        // The manual flag is turned on again, and the longitude still reads 0, so the temporary
        // manual values were cleared too.
        installation.setLocationManual(true);
        assertEquals(0, installation.getUserLongitude(), 0);
        // The antenna and the added satellites outlive a new installation.
        assertSame(antenna, installation.getSelectedAnntena());
        assertEquals(satellites, installation.getManuallyAddedSatellites());
    }

    private boolean ready(CahorsMode mode) {
        return prefs.isCalculusReadyForMode(mode);
    }

    @Test
    public void calculusIsReadyOnlyWithTheValuesOfTheMode() {
        // No mode is ready without an emplacement.
        assertFalse(ready(CahorsMode.MONO));
        Emplacement empl = new Emplacement();
        installation.setSelectedEmplacement(empl);
        assertTrue(ready(CahorsMode.MONO) && ready(CahorsMode.MULTI));
        // UNKNOW is never ready, even with an emplacement.
        assertFalse(ready(CahorsMode.UNKNOW));

        // A NaN polarization blocks MONO only, while MULTI depends on the contra-polarization text
        // and the gyre angle instead.
        empl.setPolarization(Double.NaN);
        assertFalse(ready(CahorsMode.MONO));
        assertTrue(ready(CahorsMode.MULTI));
        empl.ContraPolirization = "";
        assertFalse(ready(CahorsMode.MULTI));
        // The text is set back first, so the NaN gyre angle is the only thing that makes MULTI
        // fail.
        empl.ContraPolirization = "x";
        empl.setGyreAngle(Double.NaN);
        assertFalse(ready(CahorsMode.MULTI));
    }
}
