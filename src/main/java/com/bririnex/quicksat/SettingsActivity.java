/*
 * Shows the app's settings and information screen with its version label, styled buttons and a row
 * of language flags, and reports back to whoever opened it through the activity result. onCreate
 * sets RESULT_CANCELED as the default. The back key turns this into RESULT_OK. A flag tap stores
 * the language, returns RESULT_OK with a "language_changed" extra and then restarts this screen.
 * The legal and usage buttons both open InformationActivity and differ only in the KEY_SHOW_CGU
 * extra, while the contact button opens an email chooser.
 */
package com.bririnex.quicksat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.Util;

public class SettingsActivity extends Activity {

	/**
	 * Builds an email to the address in R.string.MAIL_CONTACT. Its body comes from a
	 * language-specific HTML asset: with app language "fr" the file read is
	 * "contact_mail_content_fr.html", and the loaded markup is converted with Html.fromHtml.
	 */
	View.OnClickListener onClickContact = new View.OnClickListener() {
		public void onClick(View v) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { getString(R.string.MAIL_CONTACT) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,	getString(R.string.contact_mail_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					Html.fromHtml(Util.getHtlmString("contact_mail_content_" + AppPreferenceManager.getInstance(getApplication()).getAppLanguage() + ".html", getApplication())));
			try {
				startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_mail_send_text)));
			} catch (ActivityNotFoundException ex) { }
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);

		// Stays empty if the package lookup fails, so the label then reads just "Version ".
		String versionName = "";
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			DebugLog.LOGD("Version Name: "+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.LOGE("Can not get application version name from Manifest.");
		}
		TextView appVersion = (TextView)findViewById(R.id.appVersionTxt);
		appVersion.setText(String.format("Version %s", versionName));
		
		// Default result, so the caller sees a cancel unless the back key or a language change
		// replaces it.
		setResult(RESULT_CANCELED, getIntent());
		
		// The font asset path is read from a string resource, and the same bold face is shared by
		// the title and all buttons.
		Typeface regularFontBold = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.FONT_BOLD));
		Button back = ((Button) findViewById(R.id.settingsbackBtn));
		back.setTypeface(regularFontBold);
		TextView txt = (TextView) findViewById(R.id.settingsviewTxt);
		txt.setTypeface(regularFontBold);
		txt.setTextSize(20);
		
		Button btnLegal = (Button) findViewById(R.id.btnLegalSettings);
		Button btnUse = (Button) findViewById(R.id.btnUseSettings);
		Button btnContact = (Button) findViewById(R.id.btnContactSettings);
		
		btnLegal.setTypeface(regularFontBold);
		btnLegal.setTextSize(19);
		btnUse.setTypeface(regularFontBold);
		btnUse.setTextSize(19);
		btnContact.setTypeface(regularFontBold);
		btnContact.setTextSize(19);
		
		Typeface regularFontHairline = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.FONT_REGULAR));
		TextView infoLangText = (TextView)findViewById(R.id.infoLangText);
		infoLangText.setTypeface(regularFontHairline);
		
		// Languages buttons
		configureLanguagesButtons();
		
		btnContact.setOnClickListener(onClickContact);
		btnLegal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentLegal = new Intent(getApplicationContext(), InformationActivity.class);
				// false and true for KEY_SHOW_CGU are the only difference between the legal button
				// and the usage button below.
				intentLegal.putExtra(InformationActivity.KEY_SHOW_CGU, false);
				startActivity(intentLegal);
				overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);
			}
		});
		
		btnUse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentLegal = new Intent(getApplicationContext(), InformationActivity.class);
				intentLegal.putExtra(InformationActivity.KEY_SHOW_CGU, true);
				startActivity(intentLegal);
				overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);				
			}
		});
		
		// Smaller back button text for German on screens other than xhdpi
		if(AppPreferenceManager.getInstance(getApplication()).getAppLanguage().compareTo("de")==0 &&
				this.getResources().getDisplayMetrics().densityDpi!=DisplayMetrics.DENSITY_XHIGH){			
			back.setTextSize(13);
		}
	
	}

	/**
	 * Creates one flag button per entry of R.array.supported_languages and chains them left to
	 * right. For {"fr","en"}, it looks up drawables "fr_flag" and "en_flag", the first button sits
	 * at the container's start, and the second gets RIGHT_OF the first's id.
	 */
	private void configureLanguagesButtons() {
		String language = AppPreferenceManager.getInstance(getApplication()).getAppLanguage();
		RelativeLayout languagesBtnsContainer = (RelativeLayout)findViewById(R.id.languagesBtnsContainer);
		int previousId = 0;
		for (int index = 0; index< getApplicationContext().getResources().getStringArray(R.array.supported_languages).length; index++) {
			String buttonName = getApplicationContext().getResources().getStringArray(R.array.supported_languages)[index] + "_flag";
			// getIdentifier returns 0 when no drawable has that name, in which case the button
			// gets no background and its id is 0.
			int resourceId = getApplicationContext().getResources().getIdentifier(buttonName, "drawable", getPackageName());
			// Dynamic creation of the button
			final Button language_btn = new Button(this);
			if(resourceId > 0) {
				language_btn.setBackgroundDrawable(getResources().getDrawable(resourceId));
			}
			// The drawable id doubles as the view id, so the next button can anchor itself to it
			// through previousId.
			language_btn.setId(resourceId);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(index > 0){
				params.addRule(RelativeLayout.RIGHT_OF, previousId);
			}
			final int languageIndex = index;
			language_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {	
						// The language string is taken from the array by the captured index,
						// because the loop variable itself can't be used inside the listener.
						AppPreferenceManager.getInstance(getApplication()).setLanguage(getApplicationContext().getResources().getStringArray(R.array.supported_languages)[languageIndex]);
						
						getIntent().putExtra("language_changed", AppPreferenceManager.getInstance(getApplication()).getAppLanguage());
						setResult(RESULT_OK, getIntent());
						// Finishing delivers RESULT_OK to the original caller, and the new
						// instance, which is not started for a result, rebuilds the whole screen
						// from scratch with the newly stored language.
						finish();
						overridePendingTransition(0, 0);
						Intent languageSetting = new Intent(getApplicationContext(), SettingsActivity.class);
						languageSetting.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(languageSetting);
					}
			});
			
			// Disabling the current language
			if(getApplicationContext().getResources().getStringArray(R.array.supported_languages)[index].compareTo(language) == 0){
				// The match uses compareTo, so it is exact and case-sensitive.
				language_btn.setEnabled(false);
			}
			else {
				language_btn.setEnabled(true);
			}

			languagesBtnsContainer.addView(language_btn, params);
			previousId = resourceId;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A hardware back press reports RESULT_OK. The on-screen back button set in onStart only
		// finishes, keeping whichever result was set last.
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Re-attached on every start; it closes the screen with the left-slide animation.
		findViewById(R.id.settingsbackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.custom_slide_in_left, R.anim.custom_slide_out_left);
			}
		});
		System.gc();		
	}
}
