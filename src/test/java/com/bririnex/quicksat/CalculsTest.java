/*
 * Drives WizardActivity through the WizardSteps helpers to the precautions, the results and the
 * utilities. It checks which screen each button shows, the arguments passed, and what the results
 * list displays. Mono and multi-focus installations are compared with the values held by the
 * installation's selected emplacement. A separate test builds the results list on its own to check
 * which groups stay open. The tool flags checked here are the ones WizardActivity.onNext's switch
 * sets for each calling screen.
 */
package com.bririnex.quicksat;

import static com.bririnex.quicksat.WizardSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.bririnex.controls.CalculsExpandableListView;
import com.bririnex.controls.CalculsExpandableListViewAdapter;
import com.bririnex.controls.CalculsListItemContent;
import com.bririnex.controls.ICalculsListItemContent;
import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.fragments.ARViewFragment;
import com.bririnex.quicksat.fragments.CalculsFragment;
import com.bririnex.quicksat.fragments.CompassFragment;
import com.bririnex.quicksat.fragments.ElevationFragment;
import com.bririnex.quicksat.fragments.HelpFragment;
import com.bririnex.quicksat.fragments.PrecautionsFragment;
import com.bririnex.quicksat.fragments.SatelliteListFragment;
import com.bririnex.quicksat.fragments.UtilitiesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The precautions, the results (mono and multi-focus) and the utilities they lead to. */
@RunWith(RobolectricTestRunner.class)
public class CalculsTest {

    /**
     * A group matches when its title starts with the label and holds the value with two decimals
     * in the default locale: 31.456 must appear as 31.46.
     */
    private static boolean shows(ExpandableListView list, int group, int label, double value) {
        String title = title(list, group);
        return title.startsWith(list.getContext().getString(label)) && title.contains(String.format("%.2f", value));
    }

    /**
     * Throws ClassCastException unless the view is an ImageView whose drawable is a
     * BitmapDrawable.
     */
    private static Bitmap picture(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void precautionsLeadToResultsMastLevelAndCameraCheck() throws Exception {
        WizardActivity wizard = toPrecautions(1, "Astra 1KR");
        for (int id : new int[] { R.id.precautionsText1, R.id.precautionsText2, R.id.precautionsText3, R.id.precautionsText4 }) {
            assertFalse(text(wizard, id).isEmpty());
        }

        // verify stacks the camera check; its back pops it
        click(wizard, R.id.verifyBtn);
        assertTrue(shown(wizard, ARViewFragment.class));
        // There is one back-stack entry: the verify button stacks the camera check, whereas
        // screens opened through onNext add none.
        assertEquals(1, wizard.getSupportFragmentManager().getBackStackEntryCount());
        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, PrecautionsFragment.class));

        click(wizard, R.id.nextBtn);
        assertTrue(shown(wizard, CalculsFragment.class));
        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, PrecautionsFragment.class));

        // the utilities button opens the mast level: vertical is 90 degrees
        click(wizard, R.id.utilBtn);
        assertTrue(shown(wizard, ElevationFragment.class));
        assertTrue(args(wizard).getBoolean(Installation.KEY_CALLED_FROM_PRECAUTIONS));
        assertEquals(90f, args(wizard).getFloat("ELEVATION"), 0f);
        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, PrecautionsFragment.class));

        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, SatelliteListFragment.class));
    }

    @Test
    public void monoResultsShowValuesPicturesAndTools() throws Exception {
        WizardActivity wizard = toResults(1, "Astra 1KR");
        // The list's values are checked against this emplacement, read from the installation
        // singleton.
        Emplacement empl = Installation.getInstance().getSelectedEmplacement();
        assertEquals("Antenna SMC 55", text(wizard, R.id.calSelAntenna));
        assertEquals(wizard.getString(R.string.cal_sel_satellite, "Astra 1KR"), text(wizard, R.id.calSelSatellite));

        ExpandableListView list = resultsList(wizard);
        assertTrue(shows(list, 0, R.string.elevation_label, empl.getElevation()));
        assertTrue(shows(list, 1, R.string.azimut_label, empl.getAzimuth()));
        assertTrue(shows(list, 2, R.string.polarisation_label, empl.getPolarization()));
        // Group 3, the one with the home button, starts open.
        assertTrue(list.isGroupExpanded(3));

        // a tap on a picture opens it in the zoom dialog; a tap on it closes it
        for (int group = 0; group < 3; group++) {
            View content = content(list, group);
            click(content.findViewById(R.id.lyrImageDesing));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertSame(picture(content.findViewById(R.id.CalcItemImage)), picture(dialog.findViewById(R.id.alertDetailsPictureToDialog)));
            click(dialog.findViewById(R.id.alertDetailsPictureToDialog));
            assertFalse(dialog.isShowing());
        }

        // the tools (this antenna's alpha is 9), each back to the results
        click(content(list, 0).findViewById(R.id.CalcItemButton));
        assertTrue(shown(wizard, ElevationFragment.class));
        assertTrue(args(wizard).getBoolean(Installation.KEY_CALLED_FROM_CALCULS) && args(wizard).getBoolean(Installation.KEY_IS_ELEVATION));
        click(wizard, R.id.backBtn);
        // Group 1's button opens the compass, again flagged as called from the results.
        click(content(resultsList(wizard), 1).findViewById(R.id.CalcItemButton));
        assertTrue(shown(wizard, CompassFragment.class));
        assertTrue(args(wizard).getBoolean(Installation.KEY_CALLED_FROM_CALCULS));
        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, CalculsFragment.class));

        // The home button in group 3 ends the wizard: the activity is finishing.
        click(content(resultsList(wizard), 3).findViewById(R.id.btnCalculusHome));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void multiResultsShowBarRotationLnbPictureAndCrossPolarisation() throws Exception {
        WizardActivity wizard = toResults(-1, "Hot Bird 13F", "Eutelsat 16A", "Astra 1KR");
        Emplacement empl = Installation.getInstance().getSelectedEmplacement();
        assertEquals(wizard.getString(R.string.cal_sel_satellite, "Eutelsat 16A"), text(wizard, R.id.calSelSatellite));

        ExpandableListView list = resultsList(wizard);
        assertTrue(shows(list, 0, R.string.elevation_label, empl.getElevation()));
        assertTrue(shows(list, 1, R.string.azimut_label, empl.getAzimuth()));
        // The multi-focus list puts the bar rotation angle third, where the mono list shows the
        // polarisation.
        assertTrue(shows(list, 2, R.string.angle_label, empl.getGyreAngle()));
        assertEquals(wizard.getString(R.string.positionlnb_label), title(list, 3));
        assertEquals(wizard.getString(R.string.polarisation_label_multi), title(list, 4));

        // the LNB picture, kept as LNBImage.png; its button opens the LNB screen
        View lnb = content(list, 3);
        assertTrue(picture(lnb.findViewById(R.id.CalcItemImage)).getWidth() > 0);
        // The LNB picture is also written as LNBImage.png in the app folder named by
        // images_folder; a length above zero means the file is not empty.
        assertTrue(new File(wizard.getDir(wizard.getString(R.string.images_folder), 0), "LNBImage.png").length() > 0);
        click(lnb.findViewById(R.id.lnbButton));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(LNBSActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes this check fail when the extra is missing, not only when it is
        // true.
        assertFalse(next.getBooleanExtra(LNBSActivity.KEY_SHOW_IMAGE, true));

        View cross = content(list, 4);
        assertEquals(wizard.getString(R.string.contra_polarization_text_multi), text(cross.findViewById(R.id.CalcItemText)));
        // The cross-polarisation group carries text only, with its picture area hidden.
        assertEquals(View.GONE, cross.findViewById(R.id.lyrImageDesing).getVisibility());
    }

    /**
     * Turns the group index into its flat position through a packed group position, then clicks
     * that row as a tap on the group header would.
     */
    private static void tap(ExpandableListView list, int group) {
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    @Test
    public void accordionKeepsOneGroupOpenBesidesTheHomeButton() throws Exception {
        TestSupport.resetApp();
        Application app = RuntimeEnvironment.getApplication();
        // A mono antenna with alpha 9 is set on the installation before the adapter is built.
        Installation.getInstance().setSelectedAnntena(new Antenna("mono", Antenna.CahorsMode.MONO, 9));
        CalculsExpandableListViewAdapter adapter = new CalculsExpandableListViewAdapter(app);
        // Four entries, one per group, all the same object.
        adapter.setChildren(new ArrayList<ICalculsListItemContent>(Collections.nCopies(4, new CalculsListItemContent(app))));
        CalculsExpandableListView list = new CalculsExpandableListView(app);
        list.setAdapter(adapter);

        // The home group is opened first. Tapping group 0 adds it; tapping group 1 then closes
        // group 0, leaving one ordinary group open beside group 3.
        list.expandGroup(3);
        tap(list, 0);
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(3));
        tap(list, 1);
        assertTrue(!list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(3));
        // a second tap closes a group; the home button group stays open
        tap(list, 1);
        tap(list, 3);
        assertTrue(!list.isGroupExpanded(1) && list.isGroupExpanded(3));
    }

    private static WizardActivity utilities(int antenna) throws Exception {
        WizardActivity wizard = toResults(antenna, "Astra 1KR");
        // The utilities button shows only on the results screen, so the helper reaches the results
        // first.
        click(wizard, R.id.utilitiesBtn);
        assertTrue(shown(wizard, UtilitiesFragment.class));
        return wizard;
    }

    @Test
    public void utilitiesToolsHelpAndBackToResults() throws Exception {
        WizardActivity wizard = utilities(1);

        click(wizard, R.id.buttonElevation);
        assertTrue(shown(wizard, ElevationFragment.class));
        // From the utilities, onNext sets only KEY_IS_ELEVATION; a missing key reads as false.
        assertTrue(args(wizard).getBoolean(Installation.KEY_IS_ELEVATION) && !args(wizard).getBoolean(Installation.KEY_CALLED_FROM_CALCULS));
        click(wizard, R.id.backBtn);
        click(wizard, R.id.buttonCompass);
        assertTrue(shown(wizard, CompassFragment.class));
        assertFalse(args(wizard).getBoolean(Installation.KEY_CALLED_FROM_CALCULS));
        click(wizard, R.id.backBtn);
        click(wizard, R.id.buttonLevel);
        assertTrue(shown(wizard, ElevationFragment.class));
        // The level button goes through the onNext branch that sets only ELEVATION to 90, without
        // KEY_IS_ELEVATION.
        assertTrue(args(wizard).getFloat("ELEVATION") == 90f && !args(wizard).getBoolean(Installation.KEY_IS_ELEVATION));
        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, UtilitiesFragment.class));

        // Back from the utilities returns to the results. Opened again, the utilities' next button
        // leads to help, and back from help ends the wizard.
        click(wizard, R.id.backBtn);
        assertTrue(shown(wizard, CalculsFragment.class));
        click(wizard, R.id.utilitiesBtn);
        click(wizard, R.id.nextBtn);
        assertTrue(shown(wizard, HelpFragment.class));
        click(wizard, R.id.backBtn);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void noElevationToolForMonoAntennaWithoutAlpha() throws Exception {
        // the last mono antenna, "another", has alpha 0
        WizardActivity wizard = utilities(8);
        assertEquals(View.GONE, wizard.findViewById(R.id.buttonElevation).getVisibility());

        // the results name it in the cal_sel_antenna format and offer no elevation button
        click(wizard, R.id.backBtn);
        assertEquals(wizard.getString(R.string.cal_sel_antenna, wizard.getString(R.string.antenna_name_another)),
                text(wizard, R.id.calSelAntenna));
        // For this antenna, results group 0 shows no button row either.
        assertEquals(View.GONE, content(resultsList(wizard), 0).findViewById(R.id.lyButtonDesc).getVisibility());
    }
}
