/*
 * Robolectric tests of the wizard's satellite list step, driven by clicks and typed text. Each
 * test clears the app singletons and starts the test server. openList then stores an antenna, a
 * position and a country in Installation and opens WizardActivity straight on SAT_LIST. Results
 * are read back from the Installation singleton, from the fragment shown and from the latest
 * alert. openList sets the shared wizard and list fields, so it must run before button,
 * addSatellite or screen. The list fills from the server in the background, which is why
 * openParisList and several checks poll with TestSupport.waitFor.
 */
package com.bririnex.quicksat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.LNB;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.LocalizationFragment;
import com.bririnex.quicksat.fragments.PrecautionsFragment;
import com.bririnex.quicksat.fragments.SatelliteListFragment;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SatelliteListTest {

    private Application app;
    private WizardActivity wizard;
    /**
     * Declared as a RadioGroup even for multi-focus antennas, where its children are CheckBoxes;
     * the helpers treat every child as a CompoundButton.
     */
    private RadioGroup list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void monoPickComputesTheAnglesAndNextOpensPrecautions() throws Exception {
        openParisList(false);
        CompoundButton astra = button("Astra 1KR");
        // A mono-focus antenna gets radio buttons, so only one satellite can be picked at a time.
        assertTrue(astra instanceof RadioButton);
        assertEquals("Astra 1KR 19.2°E", astra.getText().toString());
        View next = wizard.findViewById(R.id.nextBtn);
        assertFalse(next.isEnabled());

        astra.performClick();
        Satellite picked = Installation.getInstance().getSelectedSatellites().get(0);
        assertEquals(astra.getTag(), picked);
        // Expected pointing from Paris (48.85, 2.35) to a satellite at 19.2°E, checked to within
        // 0.01 degree.
        assertEquals(158.09, picked.getAzimuth(), 0.01);
        assertEquals(31.64, picked.getElevation(), 0.01);
        assertTrue(next.isEnabled());

        next.performClick();
        // Idling the main looper runs the fragment change posted by Next before the shown screen
        // is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(158.09, Installation.getInstance().getSelectedEmplacement().getAzimuth(), 0.01);
        assertTrue(screen() instanceof PrecautionsFragment);
    }

    @Test
    public void multiTicksAtMostSixAndNextSendsThemWithTheAddedOne() throws Exception {
        openParisList(true);
        // A multi-focus antenna gets check boxes; the satellite added by hand is placed at 30.5°W.
        addSatellite("My sat", "30.5", R.id.chbW);
        CompoundButton mine = (CompoundButton) list.getChildAt(0);
        assertTrue(mine instanceof CheckBox);
        // The label shows the longitude with two decimals followed by the E or W side.
        assertEquals("My sat 30.50°W", mine.getText().toString());

        mine.performClick();
        for (String title : new String[]{"Eutelsat 9B", "Hot Bird 13F", "Eutelsat 16A", "Astra 1KR", "Astra 2E"}) {
            button(title).performClick();
        }
        // Five listed satellites plus the added one make six, so this seventh tick is refused: the
        // box is unchecked again, an alert is shown and the selection stays at six.
        CompoundButton seventh = button("Eutelsat 7C");
        seventh.performClick();
        assertFalse(seventh.isChecked());
        assertAlert(R.string.satellite_selection_alert_text);
        assertEquals(6, Installation.getInstance().getSelectedSatellites().size());

        wizard.findViewById(R.id.nextBtn).performClick();
        // Reaching the precautions here depends on background work, so the test polls instead of
        // idling the looper once.
        TestSupport.waitFor(() -> screen() instanceof PrecautionsFragment);
        List<LNB> lnbs = Installation.getInstance().getSelectedEmplacement().getLnbs();
        assertEquals(6, lnbs.size());
        // The added satellite heads the LNB list, and a west longitude is stored negative: 30.5°W
        // becomes -30.5.
        assertEquals(-30.5, lnbs.get(0).getSatellites().get(0).getSatellite().getLongitude(), 1e-9);
        assertEquals("My sat", lnbs.get(0).getSatellites().get(0).getSatellite().getTitle());
    }

    @Test
    public void addedSatelliteJoinsTheTopOfTheListAndBadEntriesAlert() throws Exception {
        openParisList(false);
        wizard.findViewById(R.id.btnAddSatellite).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.layout_add_sat_dialog).getVisibility());
        EditText longitude = (EditText) wizard.findViewById(R.id.edt_long);
        // Typing key by key lets the input filter act on each key: "1234" keeps three digits
        // ("123") and "12.345" keeps two decimals ("12.34").
        type(longitude, "1234");
        assertEquals("123", longitude.getText().toString());
        type(longitude, "12.345");
        assertEquals("12.34", longitude.getText().toString());

        addSatellite("My sat", "", R.id.chbE);
        assertAlert(R.string.add_sat_empty_data);
        addSatellite("", "12", R.id.chbE);
        assertAlert(R.string.add_sat_empty_data);
        // A lone "." gets through the filter but is not a number, so it raises the coordinates
        // alert rather than the empty-data one.
        addSatellite("My sat", ".", R.id.chbE);
        assertAlert(R.string.calculs_wrong_satellite_coordinates_message);

        addSatellite("My sat", "12.34", R.id.chbW);
        assertEquals(View.GONE, wizard.findViewById(R.id.layout_add_sat_dialog).getVisibility());
        assertTrue(list.getChildAt(0) instanceof RadioButton);
        assertEquals("My sat 12.34°W", ((RadioButton) list.getChildAt(0)).getText().toString());
        Satellite added = Installation.getInstance().getManuallyAddedSatellites().get(0);
        // 12.34 with W ticked is stored as -12.34 and described as "12.34°W".
        assertEquals(-12.34, added.getLongitude(), 1e-9);
        assertEquals("12.34°W", added.getLongitudeDesc());

        // Neither a repeat of the added entry nor an entry matching a satellite the server listed
        // may add a row or a second manual satellite.
        int count = list.getChildCount();
        addSatellite("My sat", "12.34", R.id.chbW);
        assertAlert(R.string.duplicated_manual_added_satellite);
        addSatellite("Hispasat 30W-6", "30", R.id.chbW);
        assertAlert(R.string.duplicated_manual_added_satellite);
        assertEquals(count, list.getChildCount());
        assertEquals(1, Installation.getInstance().getManuallyAddedSatellites().size());
    }

    @Test
    public void serviceErrorsShowAlerts() throws Exception {
        // No satellite 5° above the horizon: the alert's OK goes back to the location step.
        openList(false, 89);
        // The alert comes after the server's answer, hence polling on its text; alertText gives ""
        // while no dialog exists yet.
        TestSupport.waitFor(() -> alertText().equals(app.getString(R.string.satellites_list_empty_message)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof LocalizationFragment);

        // The service fails (no such page at its address): an added satellite can still be
        // ticked, and Next shows the error in an alert.
        TestSupport.resetApp();
        // Created right after the reset, the service facade points at an address under SERVER_URL
        // with no page behind it.
        ServiceManagerFacadeImpl.getInstance(app.getString(R.string.SERVER_URL) + "none/", app);
        openList(true, 48.85);
        addSatellite("My sat", "30.5", R.id.chbW);
        // The satellite added by hand sits at the top of the list, so child 0 is the one ticked.
        list.getChildAt(0).performClick();
        wizard.findViewById(R.id.nextBtn).performClick();
        TestSupport.waitFor(() -> alertText().startsWith("Error : "));
        // After the error the wizard stays on the satellite list.
        assertTrue(screen() instanceof SatelliteListFragment);
    }

    /** The wizard on the satellite list, as the location step leaves it (at Paris' longitude, in France). */
    private void openList(boolean multi, double latitude) throws Exception {
        AppPreferenceManager preferences = AppPreferenceManager.getInstance(app);
        // The first antenna of the default mono-focus or multi-focus list.
        Antenna antenna = (multi ? preferences.getDefaultMultiAntenaList() : preferences.getDefaultMonoAntenaList())
                .iterator().next();
        Installation installation = Installation.getInstance();
        // Installation is filled before the wizard is built, the way the location step leaves it.
        installation.setSelectedAnntena(antenna);
        installation.setUserLatitude(latitude);
        installation.setUserLongitude(2.35);
        installation.setUserCountryCode("FR");
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Jumps straight to the satellite step; idling then runs the fragment change before the
        // list view is looked up.
        wizard.onNext(NavigationItem.SAT_LIST, null);
        shadowOf(getMainLooper()).idle();
        list = (RadioGroup) wizard.findViewById(R.id.satellite_mono_list);
    }

    private void openParisList(boolean multi) throws Exception {
        openList(multi, 48.85);
        // The rows come from the server in the background, so wait for the first one.
        TestSupport.waitFor(() -> list.getChildCount() > 0);
    }

    private void addSatellite(String name, String longitude, int direction) {
        // The form is opened only when hidden: it stays open after a rejected entry and closes
        // after a successful one, so repeated calls reuse it.
        if (wizard.findViewById(R.id.layout_add_sat_dialog).getVisibility() != View.VISIBLE) {
            wizard.findViewById(R.id.btnAddSatellite).performClick();
        }
        ((EditText) wizard.findViewById(R.id.edt_name)).setText(name);
        type((EditText) wizard.findViewById(R.id.edt_long), longitude);
        // direction is the id of the E or W box.
        wizard.findViewById(direction).performClick();
        wizard.findViewById(R.id.btn_add_sat).performClick();
    }

    /** Key by key, as the keyboard would, so the input filter sees each one. */
    private static void type(EditText field, String text) {
        // Cleared first so the new text is not appended to what the field already holds.
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    private CompoundButton button(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the title of the Satellite held in their tag; an absent title
            // fails the test with that name.
            if (((Satellite) list.getChildAt(i).getTag()).getTitle().equals(title)) {
                return (CompoundButton) list.getChildAt(i);
            }
        }
        throw new AssertionError("No " + title + " in the list");
    }

    private void assertAlert(int message) {
        assertEquals(app.getString(message), alertText());
        // Resetting forgets this dialog, so a later alertText call cannot return it again.
        ShadowAlertDialog.reset();
    }

    private static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : shadowOf(alert).getMessage().toString();
    }

    private Object screen() {
        // The fragment currently shown in the wizard's container.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
