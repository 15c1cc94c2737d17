/*
 * Runs a full start-up of the app as one test, from the local server on its default port to a
 * screenshot of the first activity after the splash. main lets it run outside a build tool.
 */
package com.bririnex.quicksat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.server.StandInServer;

/**
 * Starts the app as a user would: the stand-in server, then SplashActivity with the permissions
 * granted; the splash hands over (its advertisement closed with the close button), then the
 * activity on top is printed and its screenshot saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Exits with 1 when any test fails, after printing each failure's trace, so a script can
        // check the exit status.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            // Permissions are granted before the splash is built, so it finds them already held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = null;
            // The splash timer, the service call and the image download run on their own threads.
            for (int i = 0; i < 300 && next == null; i++) {
                // The loop runs at most 300 rounds of 100 ms, about 30 seconds. Each round idles
                // the main looper so results posted from the other threads run, closes the
                // advertisement once it is visible, and stops as soon as the splash has started an
                // activity.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                View close = splash.findViewById(R.id.close_button);
                if (close.getVisibility() == View.VISIBLE) {
                    System.out.println("Advertisement shown; closing it.");
                    close.performClick();
                }
                next = shadowOf(splash).getNextStartedActivity();
            }
            // Robolectric only records the started intent, so the next activity is built here from
            // it.
            Activity top = Robolectric.buildActivity(CahorsVisiosatActivity.class, next).setup().get();
            System.out.println("Activity on top: " + top.getClass().getName());
            View decor = top.getWindow().getDecorView();
            // The decor view is measured and laid out at exactly 480 by 800 so it fills the bitmap
            // drawn below.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory; the target folder must already exist
            // for the stream to open.
            FileOutputStream out = new FileOutputStream("target/screen.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot saved to target/screen.png");
        } finally {
            // Stopping the server in finally frees its port even when a step above throws.
            server.stop();
        }
    }
}
