/*
 * Checks the wizard's screen-to-screen routing by clicking the buttons each fragment shows. After
 * every step it idles the looper and compares the tag of the fragment in fragment_container with
 * the expected class name. setUp fills the active installation with an antenna, a position, one
 * satellite and an emplacement, so the precautions and results screens can be opened without the
 * earlier steps. The first test walks from the location step through the results, the utilities
 * and each tool, then back to the activity finishing. The second test checks that the results'
 * last group ends the wizard.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.fragments.CompassFragment;
import com.bririnex.quicksat.fragments.ElevationFragment;
import com.bririnex.quicksat.fragments.LocalizationFragment;
import com.bririnex.quicksat.fragments.PrecautionsFragment;
import com.bririnex.quicksat.fragments.SatelliteListFragment;
import com.bririnex.quicksat.fragments.UtilitiesFragment;
import com.bririnex.quicksat.utils.AppPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The wizard's navigation table, driven through the screens' own buttons. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private WizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        AppPreferenceManager prefs = AppPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        Installation installation = prefs.getActiveInstallation();
        // A mono-mode antenna built with the alpha 9.
        installation.setSelectedAnntena(new Antenna("SMC 55", Antenna.CahorsMode.MONO, 9));
        installation.setUserLatitude(44.44);
        installation.setUserLongitude(1.44);
        installation.setUserCountryCode("FR");
        Satellite astra = new Satellite();
        astra.setTitle("ASTRA 1KR");
        installation.setSelectedSatellites(Collections.singletonList(astra));
        Emplacement emplacement = new Emplacement();
        emplacement.setAzimuth(157.3);
        emplacement.setElevation(38.5);
        installation.setSelectedEmplacement(emplacement);
        // The activity is built only after the installation holds every value above.
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
    }

    private Fragment expect(Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A screen is recognised by its tag, so each fragment must be added under its class name
        // as the tag.
        assertEquals(screen.getName(), top.getTag());
        return top;
    }

    /**
     * The click is not idled here; expect does the idling before it reads the container.
     */
    private Fragment click(int id, Class<?> screen) {
        wizard.findViewById(id).performClick();
        return expect(screen);
    }

    /** The results list, in the layout CalculsFragment puts into its container. */
    private ExpandableListView results() {
        ViewGroup container = (ViewGroup) wizard.findViewById(R.id.expandableListViewContainer);
        return (ExpandableListView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    /** Clicks a button of a results group as the list shows it. */
    private Fragment clickResult(int group, int id, Class<?> screen) {
        ExpandableListView list = results();
        // isLastChild true and a null convertView give a freshly built content view, and the
        // button on that view is the one clicked.
        list.getExpandableListAdapter().getChildView(group, 0, true, null, list)
                .findViewById(id).performClick();
        return expect(screen);
    }

    /** The results, as the precautions' Next opens them. */
    private void toResults() {
        // Opens the results as the precautions' Next does, without going through the screens
        // before them.
        wizard.onNext(NavigationItem.CAULCULUS, null);
        expect(CalculsFragment.class);
    }

    private int utilitiesButton() {
        return wizard.findViewById(R.id.utilitiesBtn).getVisibility();
    }

    @Test
    public void everyScreenIsReachedWithItsArguments() throws Exception {
        expect(LocalizationFragment.class);
        // The location step shows no utilities button.
        assertEquals(View.GONE, utilitiesButton());
        toResults();
        // The utilities are entered from the results alone.
        assertEquals(View.VISIBLE, utilitiesButton());
        click(R.id.utilitiesBtn, UtilitiesFragment.class);
        assertEquals(View.GONE, utilitiesButton());

        // The elevation button opens ElevationFragment in elevation mode.
        Bundle args = click(R.id.buttonElevation, ElevationFragment.class).getArguments();
        assertTrue(args.getBoolean(Installation.KEY_IS_ELEVATION));
        // The tool on show, asked for again, takes the new arguments.
        wizard.onNext(NavigationItem.ELEVATION_TOOL, NavigationItem.UTILS_CHECKING);
        assertEquals(90f, expect(ElevationFragment.class).getArguments().getFloat("ELEVATION"), 0f);
        click(R.id.backBtn, UtilitiesFragment.class);

        args = click(R.id.buttonLevel, ElevationFragment.class).getArguments();
        // The level button opens the same ElevationFragment class, set to 90 and with the
        // elevation flag false.
        assertEquals(90f, args.getFloat("ELEVATION"), 0f);
        assertFalse(args.getBoolean(Installation.KEY_IS_ELEVATION));
        click(R.id.backBtn, UtilitiesFragment.class);

        args = click(R.id.buttonCompass, CompassFragment.class).getArguments();
        // The default is true, so a false result proves the key is present and set to false.
        assertFalse(args.getBoolean(Installation.KEY_CALLED_FROM_CALCULS, true));
        click(R.id.backBtn, UtilitiesFragment.class);
        click(R.id.backBtn, CalculsFragment.class);

        // From the results, group 0 opens the elevation tool and group 1 the compass, and both are
        // flagged as called from the calculus.
        args = clickResult(0, R.id.CalcItemButton, ElevationFragment.class).getArguments();
        assertTrue(args.getBoolean(Installation.KEY_CALLED_FROM_CALCULS));
        assertTrue(args.getBoolean(Installation.KEY_IS_ELEVATION));
        click(R.id.backBtn, CalculsFragment.class);
        args = clickResult(1, R.id.CalcItemButton, CompassFragment.class).getArguments();
        assertTrue(args.getBoolean(Installation.KEY_CALLED_FROM_CALCULS));
        click(R.id.backBtn, CalculsFragment.class);

        click(R.id.backBtn, PrecautionsFragment.class);
        // The precautions' util button opens the level at 90 and marks the precautions as the
        // caller.
        args = click(R.id.utilBtn, ElevationFragment.class).getArguments();
        assertTrue(args.getBoolean(Installation.KEY_CALLED_FROM_PRECAUTIONS));
        assertEquals(90f, args.getFloat("ELEVATION"), 0f);
        click(R.id.backBtn, PrecautionsFragment.class);
        // Next and Back are pressed once more, so the precautions and results pair must go both
        // ways more than once.
        click(R.id.nextBtn, CalculsFragment.class);
        click(R.id.backBtn, PrecautionsFragment.class);

        // The satellite list asks the service for its satellites: let it fill before leaving.
        TestSupport.startServer();
        click(R.id.backBtn, SatelliteListFragment.class);
        TestSupport.waitFor(() -> ((ViewGroup) wizard.findViewById(R.id.satellite_mono_list)).getChildCount() > 0);
        click(R.id.backBtn, LocalizationFragment.class);
        assertEquals(View.GONE, utilitiesButton());
        // No idle follows this click: the back from the location step must finish the activity at
        // once.
        wizard.findViewById(R.id.backBtn).performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void resultsHomeButtonEndsTheWizard() {
        toResults();
        // The home button sits in the last group, so its index is the group count minus one.
        int home = results().getExpandableListAdapter().getGroupCount() - 1;
        // CalculsFragment stays in the container while the activity finishes.
        clickResult(home, R.id.btnCalculusHome, CalculsFragment.class);
        assertTrue(wizard.isFinishing());
    }
}
