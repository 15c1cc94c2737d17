/*
 * Shows a splash screen and, after TIME_TO_SPLASH seconds, either goes straight on or first shows
 * an advertisement image for the app language. The delay runs on a one-thread scheduler and then
 * hops to the UI thread. Offline, it moves on immediately; online, it asks the web service for the
 * ad list, keeps it in advertisementImages, and starts DownloadImageAsyncTask only when some entry
 * matches the language. A downloaded bitmap is displayed with a close button, and every other
 * outcome moves on. Moving on means closeSplashAndShowMainActivity, which opens
 * CahorsVisiosatActivity once the three runtime permissions are granted and otherwise requests
 * them and retries from the permission callback.
 */
package com.bririnex.quicksat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bririnex.quicksat.entity.AdvertisementImage;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.ImagesUtils;
import com.bririnex.quicksat.utils.Util;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl;
import com.bririnex.quicksat.ws.WebServiceCallback;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Display the splash screen of the application for a delay of TIME_TO_SPLASH seconds 
 * and then start the main window.
 * 
 */
public class SplashActivity extends Activity {	

	private ScheduledExecutorService scheduleTaskExecutor;
	public Collection<AdvertisementImage> advertisementImages;
	boolean isDownloadingAdvImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);	
		
		AppPreferenceManager.getInstance(getApplication()).setLanguage(AppPreferenceManager.getInstance(getApplication()).getAppLanguage());
		
		AppPreferenceManager.getInstance(getApplication());
		DebugLog.LOGD("Show splash...");
		
		// Hidden until an ad image is shown, so the user can't skip the timed splash.
		findViewById(R.id.close_button).setVisibility(View.GONE);
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSplashAndShowMainActivity();
			}
		});
		
		isDownloadingAdvImage = false;
		
		scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
		// The delay is parsed from a string resource, so a non-numeric value throws here.
		int timeToSplash = Integer.valueOf(getString(R.string.TIME_TO_SPLASH));
		scheduleTaskExecutor.schedule(new Runnable() {
		  public void run() {		
			  // The scheduled task runs on the executor's thread, so the connectivity check and
			  // any activity launch are posted to the UI thread.
			  runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(Util.isOnline(getApplicationContext()) == false){
						closeSplashAndShowMainActivity();
					}
					else {
						downloadAdvImg();
					}
				}
			});			
		  }
		}, timeToSplash, TimeUnit.SECONDS);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// shutdownNow drops the still-pending delayed task, so leaving the splash early doesn't
		// later open the main screen.
		scheduleTaskExecutor.shutdownNow();
	}
	
	private void downloadAdvImg(){
		ServiceManagerFacadeImpl.getInstance(getString(R.string.SERVER_URL),getApplicationContext()).getAdvertisementImagesPath(getString(R.string.DEVICE_TYPE), new WebServiceCallback() {
			
			@Override
			public void onSuccess(Object object) {
				
				// Set before the result is inspected, because every branch below closes the splash
				// or starts the download itself, and onFinish must not close it again.
				isDownloadingAdvImage = true;
				
				if(object!=null){
					if(object instanceof Collection<?>){
						advertisementImages = (Collection<AdvertisementImage>) object;
						// Only checks that a matching entry exists (case-insensitive); the first
						// match starts the download, and the task looks the path up again.
						for (Iterator<AdvertisementImage> iterator = advertisementImages.iterator(); iterator.hasNext();) {
							AdvertisementImage advertisementImage = iterator.next();
							DebugLog.LOGD("App lang: " + AppPreferenceManager.getInstance(getApplication()).getAppLanguage());
							DebugLog.LOGD("Ads lang: " + advertisementImage.language);

							if(AppPreferenceManager.getInstance(getApplication()).getAppLanguage().equalsIgnoreCase(advertisementImage.language)){
								new DownloadImageAsyncTask().execute();
								return;
							}
						}
						closeSplashAndShowMainActivity();
					}
					else {
						closeSplashAndShowMainActivity();
					}
				}
				else {
					closeSplashAndShowMainActivity();
				}				
			}
			
			@Override
			public void onFailure(String message) {
				DebugLog.LOGD("Error download advertisement image from server: ");
				// onFinish, which follows, opens the main screen.
			}
			
			@Override
			public void onStart() {
				DebugLog.LOGD("Started downloading advertisement image...");
			}
			
			@Override
			public void onFinish() {
				DebugLog.LOGD("Finished downloading advertisement image...");				
				// Still false only when onSuccess never ran, as after a failure.
				if (isDownloadingAdvImage == false ) {
					closeSplashAndShowMainActivity();
				}
			}
		});
	}
	
	private class DownloadImageAsyncTask extends AsyncTask<Void, Integer, Bitmap>{
		@Override
		protected Bitmap doInBackground(Void... params) {

			String imageUrl = null;
			Bitmap bitmap = null;
			try{

				String language = AppPreferenceManager.getInstance(getApplication()).getAppLanguage();
				// Falls back to an empty path if no entry matches. With imagePath "~/ads/fr.png",
				// the '~' is stripped and "/ads/fr.png" is appended to SERVER_URL.
				String imagePath = "";

				// Search image path for the app language
				for (Iterator<AdvertisementImage> iterator = advertisementImages.iterator(); iterator.hasNext();) {
					AdvertisementImage advertisementImage = iterator.next();						
					if(advertisementImage.language.compareToIgnoreCase(language) == 0){
						imagePath = advertisementImage.imagePath;
						break;
					}
					else if(iterator.hasNext() == false){
						imagePath = "";
						break;
					}
				}

				// Remove '~' character from the advertisement image URL.
				imageUrl = getString(R.string.SERVER_URL) + imagePath.replace("~", "");
				if(imageUrl!=null){
					bitmap = ImagesUtils.getImage(imageUrl, getApplication());
				}			

			}
			catch(Exception ex){
				DebugLog.LOGE("Error while retrieving advertisement bitmap from "+imageUrl);
				// onPostExecute closes the splash on the null bitmap.
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// With a bitmap, the splash stays until the close button is tapped; without one, it
			// moves on at once.
			if(result!=null){
				findViewById(R.id.close_button).setVisibility(View.VISIBLE);
				ImageView splashImg = (ImageView) findViewById(R.id.splashImg);
				splashImg.setImageBitmap(result);
			}
			else {
				closeSplashAndShowMainActivity();
			}

		}
	}
	
	void closeSplashAndShowMainActivity(){
		// A negative level means nothing is denied. Below API 23 the level is always -1, so the
		// main screen opens directly.
		if(getPermissionLevel() < 0) {
			startActivity(new Intent(getApplicationContext(), CahorsVisiosatActivity.class));
			finish();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			requestPermissions(fPermissions, 0);
		}
	}
	
	/**
	 * Array order fixes the index getPermissionLevel reports: 0 camera, 1 storage write, 2 fine
	 * location.
	 */
	private String[] fPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

	@TargetApi(23)
	public int getPermissionLevel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check all permissions
			for (int hIdx=0;hIdx<fPermissions.length;hIdx++)
			{
				// Returns the first denied index: with the camera granted and storage denied, the
				// result is 1.
				if (checkSelfPermission(fPermissions[hIdx])== PackageManager.PERMISSION_DENIED) return hIdx;
			}
		}
		return -1;
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Any non-empty result re-runs the check regardless of what was granted, so the main
		// screen opens only once all three permissions are held.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Empty results: the request was interrupted, so it is not asked again from here.
		if (grantResults.length > 0) closeSplashAndShowMainActivity();
	}
}
