/*
 * Robolectric tests of the Util helpers that build the results' pictures. Each candidate drawable
 * gets a distinct width and height hint, because the bitmaps carry no pixels. The shape of the
 * returned bitmap then shows which drawable a helper picked for a given angle sign. Other tests
 * check that each picture fits a box that is larger above xhdpi, that the cardinal sectors are
 * half-open, and that LNB positions outside 0 to 1 are kept inside the 925-wide picture.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;

import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.Util;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The results' pictures. Robolectric's bitmaps carry no pixels here: the drawable a helper picks
 * shows through the shape given to each candidate.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The bitmap fills the box along one side and stays inside it. */
    private static boolean fits(Bitmap b, int width, int height) {
        // The bitmap must fill one side exactly: 464×300 fits a 464×447 box, but 400×300 does not.
        return b.getWidth() <= width && b.getHeight() <= height && (b.getWidth() == width || b.getHeight() == height);
    }

    private static String shape(Bitmap b) {
        // Anything more than twice as long one way counts as wide or tall, and everything else as
        // square.
        return b.getWidth() > 2 * b.getHeight() ? "wide" : b.getHeight() > 2 * b.getWidth() ? "tall" : "square";
    }

    @Test
    public void picturesFollowTheAngleSign() {
        // The right drawable is hinted wide and the left one tall. A negative angle therefore
        // picks the right drawable, zero and positive angles pick the left, and NaN gives no
        // bitmap.
        ShadowBitmapFactory.provideWidthAndHeightHints(R.drawable.contra_polarization_rigtht, 300, 100);
        ShadowBitmapFactory.provideWidthAndHeightHints(R.drawable.contra_polarization_left, 100, 300);
        assertEquals("wide", shape(Util.createImageForPolarization(app, -0.5)));
        assertEquals("tall", shape(Util.createImageForPolarization(app, 0)));
        assertEquals("tall", shape(Util.createImageForPolarization(app, 12)));
        assertNull(Util.createImageForPolarization(app, Double.NaN));

        // A negative angle picks angle_gire_left (wide) and a positive one picks angle_gire_rigth
        // (tall). Zero picks neither hinted drawable and comes out square.
        ShadowBitmapFactory.provideWidthAndHeightHints(R.drawable.angle_gire_left, 300, 100);
        ShadowBitmapFactory.provideWidthAndHeightHints(R.drawable.angle_gire_rigth, 100, 300);
        assertEquals("wide", shape(Util.createImageForAngleGire(app, -0.5)));
        assertEquals("tall", shape(Util.createImageForAngleGire(app, 0.5)));
        assertEquals("square", shape(Util.createImageForAngleGire(app, 0)));
    }

    @Test
    public void picturesGrowAboveXhdpi() {
        for (String density : new String[] { "mdpi", "xhdpi", "xxhdpi" }) {
            RuntimeEnvironment.setQualifiers(density);
            // The boxes switch above 320 dpi, so xhdpi (320) still uses the small box and only
            // xxhdpi uses the large one.
            boolean large = app.getResources().getDisplayMetrics().densityDpi > 320;
            assertTrue(density, fits(Util.createImageForPolarization(app, 5), large ? 696 : 464, large ? 670 : 447));
            assertTrue(density, fits(Util.createImageForAzimut(app, 5), large ? 789 : 526, large ? 535 : 357));
            assertTrue(density, fits(Util.createImageForElevation(app, 5), large ? 757 : 505, large ? 609 : 406));
            assertTrue(density, fits(Util.createImageForAngleGire(app, 5), large ? 696 : 464, large ? 696 : 464));
        }
    }

    @Test
    public void cardinalSectorsAreHalfOpenAndTheRestIsWest() {
        // Each sector includes its lower bound only: 90 is already E. 360 and −0.01 fall outside
        // all three and give W.
        double[] angles = { 0, 89.99, 90, 179.99, 180, 269.99, 270, 359.99, 360, -0.01 };
        String sectors = "NNEESSWWWW";
        for (int i = 0; i < angles.length; i++) {
            assertEquals(String.valueOf(angles[i]), sectors.substring(i, i + 1), Util.getCardinalValue(app, angles[i]));
        }
    }

    @Test
    public void lnbPictureKeepsLnbsInside() throws Exception {
        TestSupport.resetApp();
        // Creates the preference manager for the application before the picture is built.
        AppPreferenceManager.getInstance(app);
        // three LNBs half way down, at posX -0.2, 0.5 (the pointing satellite) and 1.2 across
        String tetes = "";
        for (String x : new String[] { "-0.2", "0.5", "1.2" }) {
            tetes += ",{'Satellites':[{'InnerSat':{'Title':'" + x + "','PosX':'" + x + "','PosY':'0.5'}}]}";
        }
        Installation.getInstance().setSelectedEmplacement(new Gson().fromJson(
                "{'SatPointage':{'Title':'0.5'},'Tetes':[" + tetes.substring(1) + "]}", Emplacement.class));

        // each LNB drawn: "...drawable/lnb_big ... at (x,y)"
        String drawn = ((ShadowBitmap) Shadow.extract(Util.createLNBImage(app))).getDescription();
        // Captures each drawn LNB's x and y; only x is collected.
        Matcher m = Pattern.compile("drawable/lnb_big .* at \\((-?\\d+),(-?\\d+)\\)").matcher(drawn);
        List<Integer> xs = new ArrayList<Integer>();
        while (m.find()) {
            xs.add(Integer.valueOf(m.group(1)));
        }
        // 925 wide, LNBs 70 wide: 0.5 puts the LNB at 925 * 0.5 - 35
        assertEquals(Arrays.asList(0, 427, 925 - 70), xs);
    }
}
