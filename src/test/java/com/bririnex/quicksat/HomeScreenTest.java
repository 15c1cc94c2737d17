package com.bririnex.quicksat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bririnex.quicksat.entity.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void monoListOpensAndModelOpensWizard() {
        CahorsVisiosatActivity home = Robolectric.buildActivity(CahorsVisiosatActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.antennaList);
        assertEquals(View.GONE, list.getVisibility());
        home.findViewById(R.id.monoAntenna).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        home.onItemClick(list, null, 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Antenna SMC 55", Installation.getInstance().getSelectedAnntena().getTitle());
    }
}
