/*
 * Checks that OverlayActivity, after Robolectric takes it through create, start and resume, runs
 * under a theme whose windowIsTranslucent attribute is true and is already finishing without any
 * user action.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Test
    public void opensTranslucentAndClosesItself() {
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class).setup().get();
        TypedArray theme = overlay.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        assertTrue(theme.getBoolean(0, false));
        theme.recycle();
        assertTrue(overlay.isFinishing());
    }
}
