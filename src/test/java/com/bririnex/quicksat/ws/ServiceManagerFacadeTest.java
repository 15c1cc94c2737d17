/*
 * Runs ServiceManagerFacadeImpl against the server that TestSupport starts, checking each call's
 * parsed answer, how requests are built and the text of each error. Every call gets its own
 * Answer, which records the result, the error and whether onFinish ran. The calls are issued
 * together, and await blocks until all of them have finished before anything is checked. sats and
 * custom build the satellites for a request, and lnb and inner find the LNB whose first satellite
 * carries a given title.
 */
package com.bririnex.quicksat.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.TestSupport;
import com.bririnex.quicksat.entity.AdvertisementImage;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.LNB;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.utils.AppPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerFacadeTest {

    /**
     * One fixed position serves every call that needs coordinates.
     */
    private static final double LAT = 48.85, LNG = 2.35;

    private Application app;
    private ServiceManagerFacade facade;

    /** Keeps what the facade hands its callback. */
    static class Answer extends WebServiceCallback {
        Object result;
        String error;
        /**
         * volatile, so that the thread running await sees onFinish's write.
         */
        volatile boolean finished;

        @Override public void onSuccess(Object response) { result = response; }
        @Override public void onFailure(String message) { error = message; }
        @Override public void onFinish() { finished = true; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // As at the app's start: the emplacement entity reads its text through it.
        AppPreferenceManager.getInstance(app);
        // After a reset, getInstance is given the URL from the app's resources.
        facade = ServiceManagerFacadeImpl.getInstance(app.getString(R.string.SERVER_URL), app);
    }

    @Test
    public void eachCallHandsItsParsedAnswer() throws Exception {
        Answer list = new Answer(), empl = new Answer(), custom = new Answer(), ads = new Answer();
        facade.getAllSatelitesByLatLong(LAT, LNG, "FR", list);
        facade.getAntennaEmplacement(sats("Hot Bird 13F", "Eutelsat 16A", "Astra 1KR"), LAT, LNG, "FR", "en", empl);
        facade.getAntennaEmplacementWithCustomSat(sats("Astra 1KR"), Arrays.asList(custom("My sat", -30.5)),
                LAT, LNG, "FR", "en", custom);
        facade.getAdvertisementImagesPath("ANDROID", ads);
        await(list, empl, custom, ads);

        List<String> titles = new ArrayList<String>();
        for (Satellite s : (Collection<Satellite>) list.result) {
            // Each satellite is turned into "title longitude description", for example "Astra 1KR
            // 19.2 19.2°E".
            titles.add(s.getTitle() + " " + s.getLongitude() + " " + s.getLongitudeDesc());
        }
        assertTrue(titles.toString(), titles.contains("Astra 1KR 19.2 19.2°E"));

        Emplacement e = (Emplacement) empl.result;
        assertEquals("Eutelsat 16A", e.getSatPointage().getTitle());
        assertEquals(162.12, e.getAzimuth(), 0.01);
        assertEquals(32.42, e.getElevation(), 0.01);
        // Three satellites were asked for, and the emplacement holds one LNB for each.
        assertEquals(3, e.getLnbs().size());

        // The custom satellite's longitude of -30.5 comes back unchanged in its LNB.
        assertEquals(-30.5, inner((Emplacement) custom.result, "My sat").getLongitude(), 1e-9);

        assertEquals(2, ((Collection<?>) ads.result).size());
        AdvertisementImage first = ((Collection<AdvertisementImage>) ads.result).iterator().next();
        assertEquals("en", first.language);
        assertEquals("~/ads/ANDROID/ad_en.png", first.imagePath);
    }

    @Test
    public void requestFieldsJoinTitlesAndCustomSatellites() throws Exception {
        Answer single = new Answer(), none = new Answer(), customOnly = new Answer(), emptyBoth = new Answer();
        // One title leaves no '*' behind; a title beyond ASCII reaches the service intact.
        facade.getAntennaEmplacement(sats("Türksat 4A"), LAT, LNG, "FR", "en", single);
        // A null satellite list fails with the facade's own message.
        facade.getAntennaEmplacement(null, LAT, LNG, "FR", "en", none);
        // An empty list with two custom satellites still succeeds and gives one LNB per custom
        // satellite.
        facade.getAntennaEmplacementWithCustomSat(new ArrayList<Satellite>(),
                Arrays.asList(custom("West one", -12.25), custom("East one", 40.0)), LAT, LNG, "FR", "en", customOnly);
        facade.getAntennaEmplacementWithCustomSat(null, null, LAT, LNG, "FR", "en", emptyBoth);
        await(single, none, customOnly, emptyBoth);

        assertNotNull(single.error, single.result);
        assertEquals("Türksat 4A", ((Emplacement) single.result).getSatPointage().getTitle());
        assertEquals("No satellite chosen.", none.error);
        Emplacement both = (Emplacement) customOnly.result;
        assertEquals(2, both.getLnbs().size());
        assertEquals(-12.25, inner(both, "West one").getLongitude(), 1e-9);
        assertEquals(40.0, inner(both, "East one").getLongitude(), 1e-9);
        assertEquals("No satellite chosen.", emptyBoth.error);
    }

    @Test
    public void errorsHandTheCodeOrTheMessage() throws Exception {
        Answer empty = new Answer(), wrong = new Answer(), unknown = new Answer(), noAds = new Answer();
        // Latitude 89 gives the EMPTY_LIST code, and 95, which lies outside the ±90 range, gives
        // WRONG_COORDINATES.
        facade.getAllSatelitesByLatLong(89, LNG, "FR", empty);
        facade.getAllSatelitesByLatLong(95, LNG, "FR", wrong);
        facade.getAntennaEmplacementWithCustomSat(sats("Nowhere 1"), null, LAT, LNG, "FR", "en", unknown);
        facade.getAdvertisementImagesPath("PHONE", noAds);
        await(empty, wrong, unknown, noAds);
        assertEquals("EMPTY_LIST", empty.error);
        assertEquals("WRONG_COORDINATES", wrong.error);
        assertEquals("Unknown satellite: Nowhere 1", unknown.error);
        assertEquals("No advertisement image for the device type PHONE", noAds.error);

        // No server behind the address.
        int port;
        // Port 0 asks for a free port, which closes when the try block ends, so nothing listens at
        // the address used below.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The app is reset before getInstance, so the facade is built again with the new address.
        TestSupport.resetApp();
        AppPreferenceManager.getInstance(app);
        facade = ServiceManagerFacadeImpl.getInstance("http://localhost:" + port + "/", app);
        Answer list = new Answer(), empl = new Answer(), custom = new Answer(), ads = new Answer();
        facade.getAllSatelitesByLatLong(LAT, LNG, "FR", list);
        facade.getAntennaEmplacement(sats("Astra 1KR"), LAT, LNG, "FR", "en", empl);
        facade.getAntennaEmplacementWithCustomSat(sats("Astra 1KR"), null, LAT, LNG, "FR", "en", custom);
        facade.getAdvertisementImagesPath("ANDROID", ads);
        await(list, empl, custom, ads);
        // Without a server each call reports the failure its own way: the list call a fixed code,
        // the emplacement and advertisement calls the raw connection message, and the custom call
        // that message after "Error : ".
        assertEquals("INTERNAL_ERROR", list.error);
        assertTrue(empl.error, empl.error.contains("refused"));
        assertEquals("Error : " + empl.error, custom.error);
        assertEquals(empl.error, ads.error);
    }

    @Test
    public void everyLnbCarriesWhatTheLnbPictureReads() throws Exception {
        Answer answer = new Answer();
        facade.getAntennaEmplacementWithCustomSat(sats("Hot Bird 13F", "Astra 1KR", "Eutelsat 21B", "Hispasat 30W-6"),
                Arrays.asList(custom("Far east", 60.0)), LAT, LNG, "FR", "fr", answer);
        await(answer);
        Emplacement e = (Emplacement) answer.result;
        assertNotNull(answer.error, e);
        assertEquals(5, e.getLnbs().size());
        for (LNB lnb : e.getLnbs()) {
            Satellite s = lnb.getSatellites().get(0).getSatellite();
            // Each satellite's picture position is read from text and must lie within 0 to 1 on
            // both axes.
            double x = Double.valueOf(s.posX), y = Double.valueOf(s.posY);
            assertTrue(x >= 0 && x <= 1 && y >= 0 && y <= 1);
            // The azimuth angle text must parse as a number; a failed parse fails the test.
            Double.valueOf(s.getAngleAZ());
        }
        // The pointing satellite is one of them, at the picture's centre.
        Satellite pointing = inner(e, e.getSatPointage().getTitle());
        assertEquals(0.5, Double.valueOf(pointing.posX), 1e-9);
        assertEquals(pointing.getAngleAZ(), e.getSatPointage().getAngleAZ());
        // Astra 1KR and Eutelsat 21B stand closer than 4°: mini LNBs.
        assertTrue(lnb(e, "Eutelsat 21B").isMiniLNB() && !lnb(e, "Hot Bird 13F").isMiniLNB());
        // The far ones are named in the alert, in the language asked.
        assertTrue(e.getLNBPosition(), e.getLNBPosition().startsWith("Ces satellites"));
        assertTrue(e.getLNBPosition().contains("Hispasat 30W-6") && e.getLNBPosition().contains("Far east"));
    }

    private void await(final Answer... answers) throws Exception {
        // True only once every answer has its finished flag set.
        TestSupport.waitFor(() -> {
            for (Answer a : answers) {
                if (!a.finished) {
                    return false;
                }
            }
            return true;
        });
    }

    private static List<Satellite> sats(String... titles) {
        List<Satellite> list = new ArrayList<Satellite>();
        for (String title : titles) {
            Satellite s = new Satellite();
            s.setTitle(title);
            list.add(s);
        }
        return list;
    }

    private static Satellite custom(String title, double longitude) {
        Satellite s = new Satellite();
        // Custom satellites carry the id -666.
        s.setId(-666);
        s.setTitle(title);
        s.setLongitude(longitude);
        return s;
    }

    private static LNB lnb(Emplacement e, String title) {
        for (LNB lnb : e.getLnbs()) {
            if (lnb.getSatellites().get(0).getSatellite().getTitle().equals(title)) {
                return lnb;
            }
        }
        // Throws AssertionError, so a missing title fails the test with that title in the message.
        throw new AssertionError("No LNB for " + title);
    }

    private static Satellite inner(Emplacement e, String title) {
        return lnb(e, title).getSatellites().get(0).getSatellite();
    }
}
