/*
 * Robolectric tests of the elevation tool, which turns orientation-sensor pitch and roll into an
 * angle. The view writes that angle to infoText when it draws. The first test opens the tool from
 * the results. It checks the target text, the 9° antenna offset added to the phone's tilt, and a
 * 500 ms vibration at the target. The second test opens the mast level from the utilities and
 * checks that calibration stores the gap to 90° and adds it to later readings. The third test maps
 * pitch and roll to a screen orientation, the indicator it shows and the reading.
 */
package com.bririnex.quicksat;

import static com.bririnex.quicksat.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;

import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.fragments.ElevationFragment;
import com.bririnex.quicksat.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElevationToolTest {

    /**
     * Used by reading(), so each test assigns it before reading.
     */
    private ElevationFragment tool;

    /** The reading the elevation view writes when it draws its next frame. */
    private String reading() {
        // Drawing the view into a throwaway 100×100 bitmap makes it write its latest reading, so
        // infoText is fresh before it is returned.
        tool.getView().findViewById(R.id.elevationView).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return text(tool, R.id.infoText);
    }

    /**
     * Sends the same orientation 150 times. This local hold hides the statically imported
     * ToolFixture.hold, which is why that one is called by its class name further down.
     */
    private void hold(float... orientation) {
        for (int i = 0; i < 150; i++) {
            send(Sensor.TYPE_ORIENTATION, orientation);
        }
    }

    @Test
    public void elevationFromResultsMatchesTargetAndGoesBack() throws Exception {
        WizardActivity wizard = wizard(antenna("SMC 55"), satellite("Astra 1", 19.2));
        double target = Installation.getInstance().getSelectedEmplacement().getElevation();
        tool = fromResults(wizard, NavigationItem.ELEVATION_TOOL);
        // "%1$,.2f" adds the locale's grouping separator and two decimals, and the target text
        // ends with a space.
        assertEquals(String.format("%1$,.2f", target) + "° ", text(tool, R.id.targetText));

        // The phone's top raised 10°, plus the antenna's offset of 9°.
        read(tilt(10));
        assertEquals("19.00° ", text(tool, R.id.infoText));
        // A draw gives the same 19.00 without the trailing space that infoText had before the
        // draw.
        assertEquals("19.00°", reading());
        assertFalse(vibrator().isVibrating());

        // Tilts by the rounded target less the 9° offset, so the reading lands on a whole degree.
        // For example, a target of 33.4 gives a tilt of 24 and a reading of "33.00°".
        ToolFixture.hold(tilt(Math.round(target) - 9));
        assertEquals(Math.round(target) + ".00°", reading());
        assertTrue(vibrator().isVibrating());
        // The vibration lasts 500 ms.
        assertEquals(500, vibrator().getMilliseconds());

        wizard.findViewById(R.id.backBtn).performClick();
        assertTrue(shown(wizard) instanceof CalculsFragment);
    }

    @Test
    public void mastLevelCalibratesToVertical() throws Exception {
        WizardActivity wizard = wizard(antenna("SMC 55"), satellite("Astra 1", 19.2));
        // Reaches the results first, so that the utilities button is on screen.
        wizard.onNext(NavigationItem.CAULCULUS, null);
        shown(wizard);
        wizard.findViewById(R.id.utilitiesBtn).performClick();
        // The level opened from the utilities is the same ElevationFragment, but with the
        // calibrate button shown.
        shown(wizard).getView().findViewById(R.id.buttonLevel).performClick();
        tool = (ElevationFragment) shown(wizard);
        assertEquals(View.VISIBLE, tool.getView().findViewById(R.id.btnCalibrate).getVisibility());

        // Upright against the mast, the phone reads 87°.
        hold(0, -87, 0);
        assertEquals("87.00°", reading());
        assertFalse(vibrator().isVibrating());

        // Calibrating at a reading of 87 stores 3 (90 − 87), and that offset brings the next
        // reading up to the vertical.
        tool.getView().findViewById(R.id.btnCalibrate).performClick();
        send(Sensor.TYPE_ORIENTATION, 0, -87, 0);
        assertEquals(3f, AppPreferenceManager.getInstance(wizard).getCalibrationValue(), 0.05f);
        assertEquals("90.00°", reading());
        assertTrue(vibrator().isVibrating());

        // The stored 3 is still added afterwards: a pitch of −80 reads 80 + 3 = 83.
        hold(0, -80, 0);
        assertEquals("83.00°", reading());
    }

    /** The phone's orientation picks the indicator; on its side the reading is 90 less the pitch. */
    @Test
    public void orientationSectors() throws Exception {
        WizardActivity wizard = wizard(antenna("SMC 55"), satellite("Astra 1", 19.2));
        wizard.onNext(NavigationItem.ELEVATION_TOOL, NavigationItem.UTILS_CHECKING);
        tool = (ElevationFragment) shown(wizard);
        // The cases show roll ±45 as the landscape threshold (44.9 stays portrait) and pitch 90,
        // but not 45, as upside down. In portrait the reading is the size of the pitch. On its
        // side it is 90 less the size of the pitch, for example pitch 5 with roll −80 gives 85.
        Object[][] cases = {
                // orientation sensor's pitch and roll, sector, indicator shown, reading
                {-90f, 0f, ElevationFragment.MatScreenOrientation.PORTRAIT, R.id.imgIndicator, "90.00°"},
                {90f, 0f, ElevationFragment.MatScreenOrientation.UPSIDEDOWN, R.id.imgIndicatorUpsideDown, "90.00°"},
                {-10f, 80f, ElevationFragment.MatScreenOrientation.LANDSCAPE, R.id.imgIndicatorLandscape, "80.00°"},
                {0f, 45f, ElevationFragment.MatScreenOrientation.LANDSCAPE, R.id.imgIndicatorLandscape, "90.00°"},
                {5f, -80f, ElevationFragment.MatScreenOrientation.LANDSCAPE_LEFT, R.id.imgIndicatorLandscapeLeft, "85.00°"},
                // between the sectors (flat, or just short of a boundary): portrait
                {0f, 0f, ElevationFragment.MatScreenOrientation.PORTRAIT, R.id.imgIndicator, "0.00°"},
                {0f, 44.9f, ElevationFragment.MatScreenOrientation.PORTRAIT, R.id.imgIndicator, "0.00°"},
                {45f, 0f, ElevationFragment.MatScreenOrientation.PORTRAIT, R.id.imgIndicator, "45.00°"},
        };
        for (Object[] c : cases) {
            hold(0, (Float) c[0], (Float) c[1]);
            // Pitch and roll label each assertion, so a failure names its case.
            String name = c[0] + "/" + c[1];
            // Reads the fragment's orientation field directly rather than inferring it from the
            // view.
            assertEquals(name, c[2], tool.matScreenOrientation);
            assertEquals(name, View.VISIBLE, tool.getView().findViewById((Integer) c[3]).getVisibility());
            assertEquals(name, c[4], reading());
        }
    }
}
