/*
 * Drives the wizard under Robolectric from a prepared installation up to the precautions or
 * results screen, and reads what the screen on show displays. toPrecautions loads the chosen
 * antenna from the preference lists and sets a fixed position and country on the Installation
 * singleton. It then builds WizardActivity, jumps to the satellite list, clicks each radio child
 * whose Satellite tag has a requested title, and presses Next. toResults adds one more Next. shown
 * and click idle the main looper so that posted fragment transactions run before a check, and
 * resultsList, content and title read the CalculsFragment list through its adapter.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.fragments.PrecautionsFragment;
import com.bririnex.quicksat.utils.AppPreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Takes the wizard on as the earlier steps leave it: an antenna of the home screen's lists (mono
 * list index, -1 for multi-focus), a place in France, the satellite list's own picks and Next.
 */
class WizardSteps {

    static WizardActivity toPrecautions(int antenna, String... satellites) throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        // As on a device, decoding a missing file (LNBImage.png before it is made) gives null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AppPreferenceManager prefs = AppPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        // A negative index picks the multi-focus list and any other value picks the mono list; the
        // copy into an ArrayList gives indexed access.
        List<Antenna> list = new ArrayList<Antenna>(antenna < 0 ? prefs.getDefaultMultiAntenaList() : prefs.getDefaultMonoAntenaList());
        Installation inst = Installation.getInstance();
        // Math.max turns -1 into index 0, so toPrecautions(-1, ...) takes the first multi-focus
        // antenna, while toPrecautions(1, ...) takes the second mono one.
        inst.setSelectedAnntena(list.get(Math.max(antenna, 0)));
        // Position and country go straight into the installation, so the location screen is never
        // used on this path.
        inst.setUserLatitude(44.44);
        inst.setUserLongitude(1.44);
        inst.setUserCountryCode("FR");

        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // The wizard is sent to the satellite list directly, with null as the second navigation
        // item.
        wizard.onNext(NavigationItem.SAT_LIST, null);
        // The radio group is filled only after the service answers, so the clicks below wait until
        // it has at least one child.
        TestSupport.waitFor(() -> wizard.findViewById(R.id.satellite_mono_list) != null
                && ((RadioGroup) wizard.findViewById(R.id.satellite_mono_list)).getChildCount() > 0);
        RadioGroup group = (RadioGroup) wizard.findViewById(R.id.satellite_mono_list);
        for (int i = 0; i < group.getChildCount(); i++) {
            // The requested titles are matched against each child's Satellite tag; a title that no
            // child carries is skipped without any error.
            if (Arrays.asList(satellites).contains(((Satellite) group.getChildAt(i).getTag()).getTitle())) {
                group.getChildAt(i).performClick();
            }
        }
        wizard.findViewById(R.id.nextBtn).performClick();
        // Next has to land on a resumed PrecautionsFragment before the wizard is returned.
        TestSupport.waitFor(() -> shown(wizard, PrecautionsFragment.class));
        return wizard;
    }

    static WizardActivity toResults(int antenna, String... satellites) throws Exception {
        WizardActivity wizard = toPrecautions(antenna, satellites);
        click(wizard, R.id.nextBtn);
        // toResults fails at once if Next from the precautions does not resume CalculsFragment.
        assertTrue(shown(wizard, CalculsFragment.class));
        return wizard;
    }

    static boolean shown(WizardActivity wizard, Class<? extends Fragment> type) {
        // Idling first commits any pending transaction; isResumed rejects a fragment that has been
        // added but is not yet running.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f != null && f.getClass() == type && f.isResumed();
    }

    static void click(WizardActivity wizard, int id) {
        click(wizard.findViewById(id));
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(WizardActivity wizard, int id) {
        return text(wizard.findViewById(id));
    }

    static Bundle args(WizardActivity wizard) {
        // If the container holds no fragment, this call throws instead of returning null.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments();
    }

    /** The results list CalculsFragment puts in expandableListViewContainer. */
    static ExpandableListView resultsList(WizardActivity wizard) {
        ViewGroup container = (ViewGroup) wizard.findViewById(R.id.expandableListViewContainer);
        // The list is the first child of the first child of the container, so this depends on the
        // layout CalculsFragment inflates there.
        return (ExpandableListView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    /** The view the list shows for a group's content. */
    static View content(ExpandableListView list, int group) {
        // With a null convertView the adapter builds a fresh view for child 0 of the group, apart
        // from any row that is on screen.
        return list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
    }

    /** A group's title as the list shows it. */
    static String title(ExpandableListView list, int group) {
        return text(list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(R.id.CalcItemText));
    }
}
