/*
 * Tests SplashActivity's advertisement. Each test clears the app singletons, starts the test
 * server and grants the camera, storage and location permissions before any activity starts. When
 * an image exists for the app language, it is saved in the private images folder and shown, the
 * close button appears, and Close starts the home activity. With no image for the language, an
 * error from the service, or no network, the splash finishes at once, having started home and kept
 * the close button hidden. assertHomeStartedOnce checks for exactly one started activity, the home
 * one.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashAdvertisementTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void advertisementOfTheLanguageIsShownAndCloseOpensHome() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final View close = splash.findViewById(R.id.close_button);
        // The close button is hidden until the advertisement is ready.
        assertEquals(View.GONE, close.getVisibility());

        TestSupport.waitFor(() -> close.getVisibility() == View.VISIBLE);
        ImageView image = (ImageView) splash.findViewById(R.id.splashImg);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // The downloaded image is stored as ad_<language>.png in the private folder named by
        // images_folder; the language is English here.
        assertTrue(new File(app.getDir(app.getString(R.string.images_folder), Context.MODE_PRIVATE), "ad_en.png").isFile());
        // While the advertisement is up, nothing has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        close.performClick();
        assertHomeStartedOnce(splash);
    }

    @Test
    public void noAdvertisementOpensHomeAtOnce() throws Exception {
        // No image in the app language: the stand-in has en and fr only.
        AppPreferenceManager.getInstance(app).setAppLanguage("de");
        runSplashExpectingHome();

        // The service answers an error (its address has no such page).
        TestSupport.resetApp();
        // Created right after the reset, the service facade points at an address under SERVER_URL
        // with no page behind it.
        ServiceManagerFacadeImpl.getInstance(app.getString(R.string.SERVER_URL) + "none/", app);
        runSplashExpectingHome();

        // Offline: the service is not asked.
        TestSupport.resetApp();
        // No active network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runSplashExpectingHome();
    }

    private void runSplashExpectingHome() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        final SplashActivity splash = controller.get();
        // The splash leaves by itself; polling gives its background work time to finish.
        TestSupport.waitFor(splash::isFinishing);
        assertEquals(View.GONE, splash.findViewById(R.id.close_button).getVisibility());
        assertHomeStartedOnce(splash);
        // The finished splash is destroyed before the next case builds another.
        controller.destroy();
    }

    private static void assertHomeStartedOnce(SplashActivity splash) {
        ShadowActivity shadow = shadowOf(splash);
        // Reading the started activity consumes it, so the second read must find nothing: home was
        // started once only.
        Intent home = shadow.getNextStartedActivity();
        assertNotNull(home);
        assertEquals(CahorsVisiosatActivity.class.getName(), home.getComponent().getClassName());
        assertNull(shadow.getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
