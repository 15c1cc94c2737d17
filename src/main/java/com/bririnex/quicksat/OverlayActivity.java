/*
 * Shows a translucent layout, blocks the main thread for 10 ms in onCreate and then finishes right
 * away. Its log message ties it to black regions on the map view.
 */
package com.bririnex.quicksat;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.bririnex.quicksat.utils.DebugLog;

public class OverlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translucent_background);

        DebugLog.LOGD("Show overlay activity to fix black regions on map view.");

        // The pause runs on the UI thread before finish, so the translucent layout stays up for
        // that short time.
        SystemClock.sleep(10);
        finish();
    }
}
