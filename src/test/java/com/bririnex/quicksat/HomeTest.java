/*
 * Robolectric tests of the home screen. The first test checks the antenna list that the
 * mono-antenna row expands and collapses, including its indicator drawable. It also checks that
 * picking a model stores it in the Installation singleton and opens the wizard, that the
 * multi-antenna row opens the wizard directly, and that the footer opens the web site. The second
 * test checks that settings is opened for a result, and that only a result carrying data finishes
 * home and starts it again.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririnex.quicksat.entity.Installation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private CahorsVisiosatActivity home;

    @Before
    public void setUp() throws Exception {
        // Resets the app before each test, so the Installation selection starts fresh.
        TestSupport.resetApp();
        home = Robolectric.buildActivity(CahorsVisiosatActivity.class).setup().get();
    }

    /**
     * Returns the resource id the indicator's drawable was created from, which tells the expanded
     * icon from the collapsed one.
     */
    private int indicator() {
        ImageView view = (ImageView) home.findViewById(R.id.mono_group_indicator);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listTogglesAndModelsAndFooterOpenTheirScreens() {
        View mono = home.findViewById(R.id.monoAntenna);
        ListView list = (ListView) home.findViewById(R.id.antennaList);
        assertEquals(View.GONE, list.getVisibility());
        mono.performClick();
        assertEquals(R.drawable.exp_group_expanded, indicator());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Clicks position 1, which the test expects to be the SMC 55 model; the title carries the
        // antenna_list_name prefix and a space.
        list.performItemClick(null, 1, 1);
        assertEquals(WizardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(home.getString(R.string.antenna_list_name) + " SMC 55",
                Installation.getInstance().getSelectedAnntena().getTitle());
        mono.performClick();
        assertEquals(R.drawable.exp_group_collapsed, indicator());
        assertEquals(View.GONE, home.findViewById(R.id.antennaList).getVisibility());

        // The multi-antenna row skips the list and selects SMC Bigbisat itself.
        home.findViewById(R.id.multiAntenna).performClick();
        Intent wizard = shadowOf(home).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(home.getString(R.string.antenna_list_name) + " SMC Bigbisat",
                Installation.getInstance().getSelectedAnntena().getTitle());

        home.findViewById(R.id.homeFooter).performClick();
        Intent site = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://" + home.getString(R.string.site_url), site.getDataString());
    }

    @Test
    public void settingsOpensForResultAndItsDataRestartsHome() {
        home.findViewById(R.id.infoBtn).performClick();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The request code is checked so that the result can be routed back to home.
        assertEquals(home.SETTINGS_REQUEST_CODE, settings.requestCode);
        // Clears the queue, so later checks see only what receiveResult starts.
        shadow.clearNextStartedActivities();

        // Settings closed without data: home stays.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(home.isFinishing());
        assertEquals(null, shadow.getNextStartedActivity());

        // An OK result with a language extra makes home finish and launch a new
        // CahorsVisiosatActivity.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK,
                new Intent().putExtra(CahorsVisiosatActivity.KEY_LANGUAGE_CHANGED, "fr"));
        assertTrue(home.isFinishing());
        assertEquals(CahorsVisiosatActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
