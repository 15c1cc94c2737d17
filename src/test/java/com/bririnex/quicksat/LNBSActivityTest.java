package com.bririnex.quicksat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LNBSActivityTest {

    private static final String RED = "<span style=\"color:#f00a24\"><span class=\"boldText\">";

    private static LNBSActivity open(Intent intent) {
        return Robolectric.buildActivity(LNBSActivity.class, intent).setup().get();
    }

    private static String html(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void alertFirstThenPictureWithSatelliteColumns() throws Exception {
        // Eutelsat 5 West B is more than 15 degrees from the pointing satellite, Hot Bird 13F
        WizardSteps.toPrecautions(-1, "Eutelsat 5 West B", "Hot Bird 13F", "Eutelsat 16A", "Astra 1KR");
        Emplacement empl = Installation.getInstance().getSelectedEmplacement();
        assertFalse(empl.getLNBPosition().isEmpty());

        // as the results' LNB button opens it
        LNBSActivity warning = open(new Intent(RuntimeEnvironment.getApplication(), LNBSActivity.class)
                .putExtra(LNBSActivity.KEY_SHOW_IMAGE, false));
        assertEquals(View.VISIBLE, warning.findViewById(R.id.txtWarning).getVisibility());
        assertEquals(View.GONE, warning.findViewById(R.id.imgLNBS).getVisibility());
        assertTrue(html(warning, R.id.txtWarning).contains(empl.getLNBPosition()));
        warning.findViewById(R.id.nextBtn).performClick();
        Intent next = shadowOf(warning).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(LNBSActivity.KEY_SHOW_IMAGE, false));

        // four LNBs: S0 and S1 on the right, S2 and S3 on the left, each line above the one before
        LNBSActivity picture = open(next);
        assertEquals(View.GONE, picture.findViewById(R.id.txtWarning).getVisibility());
        assertNotNull(((ImageView) picture.findViewById(R.id.imgLNBS)).getDrawable());
        String right = html(picture, R.id.txtSRight), left = html(picture, R.id.txtSLeft);
        String angle0 = String.format("%.2f°", Double.valueOf(empl.lnbs.get(0).satellites.get(0).getSatellite().getAngleAZ()));
        int s1 = right.indexOf(RED + "S1: Hot Bird 13F</span>");
        assertTrue(s1 >= 0 && s1 < right.indexOf("S0: Eutelsat 5 West B</span><span class=\"regularText\"> / 5.0°W / " + angle0));
        int s3 = left.indexOf("S3: Astra 1KR</span>");
        assertTrue(s3 >= 0 && s3 < left.indexOf("S2: Eutelsat 16A</span>"));
        assertFalse(left.contains(RED));
        // the columns hold non-ASCII text such as the degree sign: their charset must be a real one
        for (int column : new int[] {R.id.txtSRight, R.id.txtSLeft}) {
            assertEquals("UTF-8", shadowOf((WebView) picture.findViewById(column)).getLastLoadDataWithBaseURL().encoding);
        }
        picture.findViewById(R.id.backBtn).performClick();
        assertTrue(picture.isFinishing());

        // without the pointing satellite's LNB (second by longitude), it heads the left column in red
        empl.lnbs.remove(1);
        left = html(open(next), R.id.txtSLeft);
        assertTrue(left.contains("<body>" + RED + picture.getString(R.string.point_satellite_text) + ": Hot Bird 13F</span>"));
    }
}
