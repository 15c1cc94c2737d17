/*
 * Checks that AdvertisementImageActivity shows its splash image and keeps the close button hidden.
 * Only after TIME_TO_SPLASH seconds does it start the home activity and finish.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementImageTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void splashOpensHomeAfterItsTime() throws Exception {
        long start = System.currentTimeMillis();
        final AdvertisementImageActivity splash = Robolectric.buildActivity(AdvertisementImageActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.splashImg));
        // This screen never wires the splash layout's close button, so it is not shown.
        assertEquals(View.GONE, splash.findViewById(R.id.close_button).getVisibility());
        // Running every task already queued on the main looper still starts nothing, so the
        // hand-over waits for the timer instead of being posted at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).peekNextStartedActivity());

        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        long seconds = Integer.parseInt(splash.getString(R.string.TIME_TO_SPLASH));
        // This is wall-clock time since before the activity was built; with a TIME_TO_SPLASH of
        // "3", at least 3000 ms must have passed.
        assertTrue(System.currentTimeMillis() - start >= seconds * 1000);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(CahorsVisiosatActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
