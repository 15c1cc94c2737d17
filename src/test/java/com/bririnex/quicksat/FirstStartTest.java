/*
 * A Robolectric test of the splash screen's first start with no network. The test waits until the
 * splash asks for three permissions and checks that only the system permission screen opens. It
 * then feeds an empty answer, which must change nothing, and grants all three, after which the
 * home activity is started. ShadowActivity records each permission request and started intent, so
 * the test reads them in order.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() throws Exception {
        // Resets the app before each test, so earlier tests cannot affect this first start.
        TestSupport.resetApp();
    }

    @Test
    public void splashAsksPermissionsThenOpensHome() throws Exception {
        // Offline, the splash skips the advertisement when its timer fires.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline.
        shadowOf(network).setActiveNetworkInfo(null);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(splash);
        // Polls until a permission request has been recorded.
        TestSupport.waitFor(() -> shadow.getLastRequestedPermission() != null);
        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION };
        // assertArrayEquals also checks the order of the three permissions.
        assertArrayEquals(permissions, shadow.getLastRequestedPermission().requestedPermissions);
        // The system's permission screen is all that opens until they are granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        // getNextStartedActivity consumes each intent, so null here means only the permission
        // screen was started.
        assertNull(shadow.getNextStartedActivity());
        // An interrupted request answers with empty arrays: the splash neither asks again nor goes on.
        int requestCode = shadow.getLastRequestedPermission().requestCode;
        // An interrupted request answers with empty arrays; the splash must neither ask again nor
        // move on.
        splash.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertNull(shadow.getNextStartedActivity());

        // The grant is made in the shadowed application as well as in the callback's arrays, so
        // both agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED };
        splash.onRequestPermissionsResult(requestCode, permissions, granted);
        assertEquals(CahorsVisiosatActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
