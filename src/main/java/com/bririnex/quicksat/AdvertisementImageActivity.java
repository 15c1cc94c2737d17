/*
 * Splash screen. It shows the splash layout and reapplies the saved app language. It then waits a
 * number of seconds read from a string resource, opens CahorsVisiosatActivity and finishes itself.
 * The wait runs on a one-thread scheduled executor, and the callback hops back to the UI thread to
 * start the next screen. onDestroy shuts that executor down, so a splash destroyed before the
 * delay ends never launches the main screen. The nested task fetches a bitmap in the background
 * and yields null when the fetch fails.
 */
package com.bririnex.quicksat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.ImagesUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdvertisementImageActivity extends Activity {

    /**
     * Created in onCreate and shut down in onDestroy. It holds the single pending screen switch.
     */
    private ScheduledExecutorService scheduleTaskExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.splash);
        // Reads the stored language from the preference singleton and hands it straight back to
        // setLanguage.
        AppPreferenceManager.getInstance(this.getApplication()).setLanguage(AppPreferenceManager.getInstance(this.getApplication()).getAppLanguage());

        AppPreferenceManager.getInstance(this.getApplication());
        DebugLog.LOGD("Show splash...");

        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        // Parsed as an integer number of seconds. Integer.valueOf throws NumberFormatException if
        // the resource is not plain integer text.
        int timeToWaitToShowMap = Integer.valueOf(getString(R.string.TIME_TO_SPLASH));

        scheduleTaskExecutor.schedule(new Runnable() {

            @Override
            public void run() {
                // The scheduled runnable runs on the executor thread, so starting the activity and
                // finishing are posted to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(getApplicationContext(), CahorsVisiosatActivity.class);
                        startActivity(mainIntent);
                        // Finishing removes the splash from the back stack, so Back from the main
                        // screen does not return here.
                        finish();
                    }
                });
            }
        }, timeToWaitToShowMap, TimeUnit.SECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops the still-delayed task, which cancels the screen switch if the splash
        // goes away early.
        scheduleTaskExecutor.shutdownNow();
    }

    private class DownloadImageAsyncTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            String img_url = null;
            // Any exception from the image fetch is logged and turned into a null result instead
            // of crashing the background thread.
            try {
                img_url = "";
                return ImagesUtils.getImage("", getApplication());
            } catch (Exception e) {
                DebugLog.LOGE("Error while retrieving advertisement bitmap from " + img_url);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        }
    }
}
