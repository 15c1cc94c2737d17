/*
 * Robolectric tests of the compass screen, driven through the ToolFixture helpers that build a
 * wizard for an antenna and satellite and feed it simulated sensor readings. The first test opens
 * the compass from the results, checks the target azimuth and the live heading, and checks that
 * the vibrator starts only once the phone points at the target. It then checks that back returns
 * to whichever screen opened the compass. The second test checks the heading's cardinal label at
 * each sector boundary, and checks that a single stray reading barely moves a settled heading.
 */
package com.bririnex.quicksat;

import static com.bririnex.quicksat.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.fragments.CompassFragment;
import com.bririnex.quicksat.fragments.UtilitiesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    /**
     * Shared with point(), so each test must assign it before calling point().
     */
    private CompassFragment compass;

    /** Lays the phone flat, its top towards the true heading, and reads the compass. */
    private String point(double heading) {
        // The phone is aimed at the true heading less the declination, so the screen should show
        // the true heading itself.
        hold(aim(heading - declination(), -90));
        return text(compass, R.id.targetText);
    }

    @Test
    public void headingMatchesTargetAndGoesBack() throws Exception {
        WizardActivity wizard = wizard(antenna("SMC 55"), satellite("Astra 1", 19.2));
        double target = Installation.getInstance().getSelectedEmplacement().getAzimuth();
        compass = fromResults(wizard, NavigationItem.COMPASS_TOOL);
        // Both sides use String.format with the default locale, so the decimal separator matches
        // whatever the locale is.
        assertEquals(String.format(" %.2f", target) + "°", text(compass, R.id.degreesTxt));

        // The first readings of the magnetometer and accelerometer, 40° west of the target.
        read(aim(target - 40 - declination(), -90));
        // A single read is 40° off the target, so the vibrator must stay off.
        assertEquals(String.format("%.2f", target - 40) + "° SE", text(compass, R.id.targetText));
        assertFalse(vibrator().isVibrating());

        // point() holds the readings exactly on target, which is what starts the vibrator.
        assertEquals(String.format("%.2f", target) + "° SE", point(target));
        assertTrue(vibrator().isVibrating());

        // Opened from the results, back returns to the results' CalculsFragment.
        wizard.findViewById(R.id.backBtn).performClick();
        assertTrue(shown(wizard) instanceof CalculsFragment);

        // Opened from the utilities instead, back must return to UtilitiesFragment and not to the
        // results.
        wizard.findViewById(R.id.utilitiesBtn).performClick();
        shown(wizard).getView().findViewById(R.id.buttonCompass).performClick();
        shown(wizard);
        wizard.findViewById(R.id.backBtn).performClick();
        assertTrue(shown(wizard) instanceof UtilitiesFragment);
    }

    /** Eight 45° sectors, north from 337 to 22; one odd reading is smoothed. */
    @Test
    public void sectorsAndSmoothing() throws Exception {
        WizardActivity wizard = wizard(antenna("SMC 55"), satellite("Astra 1", 19.2));
        wizard.onNext(NavigationItem.COMPASS_TOOL, NavigationItem.UTILS);
        compass = (CompassFragment) shown(wizard);
        // The pairs sit 0.05° either side of the boundaries near 22° and 337°, so each boundary's
        // side is pinned down.
        String[][] cases = {
                {"5", "N"}, {"21.95", "N"}, {"22.05", "NE"}, {"67.5", "E"}, {"112.5", "SE"}, {"157.5", "S"},
                {"202.5", "SW"}, {"247.5", "W"}, {"292.5", "NW"}, {"336.95", "NW"}, {"337.05", "N"},
        };
        for (String[] c : cases) {
            double heading = Double.parseDouble(c[0]);
            assertEquals(String.format("%.2f° %s", heading, c[1]), point(heading));
        }

        // Held north, then a single reading east: the heading moves a few degrees only.
        point(0);
        // Only the magnetometer vector is taken from aim(); the accelerometer keeps its last
        // value.
        float[] east = aim(90 - declination(), -90)[1];
        send(Sensor.TYPE_MAGNETIC_FIELD, east);
        // Keeps the number before the degree sign, for example "5.40" from "5.40° N".
        float heading = Float.parseFloat(text(compass, R.id.targetText).split("°")[0]);
        // Without smoothing, the heading would jump to 90; between 3 and 10 it has moved only a
        // few degrees. The screen text serves as the failure message.
        assertTrue(text(compass, R.id.targetText), heading > 3 && heading < 10);
    }
}
