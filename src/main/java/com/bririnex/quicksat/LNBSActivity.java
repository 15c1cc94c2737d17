/*
 * LNB placement screen with two modes, both built from the selected emplacement of the active
 * installation in AppPreferenceManager. If that emplacement has a non-empty LNB position message
 * and KEY_SHOW_IMAGE is false, the message is shown in an HTML template with a warning icon. A
 * Next button then opens a new copy of this screen with KEY_SHOW_IMAGE set to true. In image mode
 * it shows an LNB image, either loaded from the app's private images folder or generated. Two
 * WebViews list each LNB's first satellite, and the satellite the dish points at is highlighted in
 * red.
 */
package com.bririnex.quicksat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bririnex.controls.CahorsWebViewClient;
import com.bririnex.quicksat.entity.LNB;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.Util;

import java.io.File;
import java.util.List;

public class LNBSActivity extends Activity {

    /**
     * Intent extra read in onCreate; when true, the screen always goes to image mode.
     */
    public static String KEY_SHOW_IMAGE = "show_image";
    /**
     * Set only in image mode and recycled in onDestroy.
     */
    private Bitmap LNBImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferenceManager.getInstance(getApplication()).setLanguage(AppPreferenceManager.getInstance(this.getApplication()).getAppLanguage());
        this.setContentView(R.layout.lnbs);

        this.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LNBSActivity.this.finish();
                overridePendingTransition(R.anim.custom_slide_in_left, R.anim.custom_slide_out_left);
            }
        });

        CahorsWebViewClient webViewClient = new CahorsWebViewClient();
        WebView txtWarning = (WebView) this.findViewById(R.id.txtWarning);
        ImageView imgWarning = (ImageView) this.findViewById(R.id.imgWarning);
        ImageView imgLNBS = (ImageView) this.findViewById(R.id.imgLNBS);
        WebView txtR = (WebView) this.findViewById(R.id.txtSRight);
        WebView txtL = (WebView) this.findViewById(R.id.txtSLeft);

        Boolean showImage = getIntent().getBooleanExtra(KEY_SHOW_IMAGE, false);
        txtWarning.setWebViewClient(webViewClient);

        // Goes through the active installation to its selected emplacement. If either is null this
        // throws before any view is filled.
        String msg = AppPreferenceManager.getInstance(getApplication()).getActiveInstallation().getSelectedEmplacement().getLNBPosition();

        // Text mode needs all three conditions. A null or empty message, or the image flag, leads
        // to the image branch.
        if (msg != null && !msg.isEmpty() && !showImage) {
            txtR.setVisibility(View.GONE);
            txtL.setVisibility(View.GONE);
            this.findViewById(R.id.nextBtn).setVisibility(View.VISIBLE);
            this.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show this screen again with the LNB image
                    Intent lnbs = new Intent(getApplicationContext(), LNBSActivity.class);
                    lnbs.putExtra(LNBSActivity.KEY_SHOW_IMAGE, true);
                    startActivity(lnbs);
                    overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);
                }
            });

            // The template's placeholder token is replaced with the raw message text, which is
            // inserted as HTML.
            String htmlMsg = Util.getHtlmString("lnbmessage_wrapper.html", getApplication());
            htmlMsg = htmlMsg.replace("#_REPLACE_#_STRING_#", msg);
            txtWarning.setFocusable(false);
            txtWarning.setClickable(false);
            txtWarning.setBackgroundColor(0x00000000);
            // The asset base URL lets relative references inside the template resolve to files in
            // the app's assets.
            txtWarning.loadDataWithBaseURL("file:///android_asset/", htmlMsg, "text/html", "UTF-8", null);
            txtWarning.reload();
            DebugLog.LOGD(msg);
            imgWarning.setVisibility(View.VISIBLE);
            txtWarning.setVisibility(View.VISIBLE);
            imgLNBS.setVisibility(View.GONE);
        } else {
            imgWarning.setVisibility(View.GONE);
            txtWarning.setVisibility(View.GONE);
            imgLNBS.setVisibility(View.VISIBLE);

            // getDir creates the private folder if it does not exist yet.
            File dir = getDir(getString(R.string.images_folder), MODE_PRIVATE);

            // decodeFile returns null when the file is missing or unreadable, which triggers the
            // generated fallback below.
            LNBImage = BitmapFactory.decodeFile(dir + "/" + "LNBImage.png");

            if (LNBImage == null) {
                LNBImage = Util.createLNBImage(getApplication());
            }

            imgLNBS.setImageBitmap(LNBImage);

            this.findViewById(R.id.nextBtn).setVisibility(View.INVISIBLE);
            // Inline style string, quoted so it can follow style= directly inside a span tag.
            String sStyle = "\"color:#f00a24\"";
            List<LNB> lnbs = AppPreferenceManager.getInstance(getApplication()).getActiveInstallation().getSelectedEmplacement().lnbs;
            Satellite emplacementSat = AppPreferenceManager.getInstance(getApplication()).getActiveInstallation().getSelectedEmplacement().getSatPointage();
            String space = "";

            // In French a space goes before the colon after each label. Every other language gets
            // no space.
            if (AppPreferenceManager.getInstance(getApplication()).getAppLanguage().compareTo("fr") == 0) {
                space = " ";
            } else {
                space = "";
            }
            // Half the LNBs, rounded up, go to the right column and the rest to the left. With 5
            // LNBs satPrint is 2 + 1 = 3, so indices 0 to 2 go right and 3 to 4 go left.
            int satPrint = lnbs.size() / 2 + lnbs.size() % 2;
            boolean pointFound = false;
            String stIzquierdaS = "";
            String stDerechaS = "";
            for (int nCont = 0; nCont < lnbs.size(); ++nCont) {
                // Only the first satellite of each LNB is read, and an empty satellites list
                // throws. The azimuth is rounded to two decimals and formatted with grouping in
                // the default locale, so 123.456 becomes 123.46 followed by the degree symbol.
                String angle = String.format("%1$,.2f" + getString(R.string.degrees_symbol), Math.round(Double.valueOf(lnbs.get(nCont).satellites.get(0).getSatellite().getAngleAZ()) * 100.00) / 100.00);
                String title = lnbs.get(nCont).satellites.get(0).getSatellite().getTitle();
                String lnbOrientation = lnbs.get(nCont).satellites.get(0).getSatellite().getLongitudeDesc();
                String pTitle = "";
                String compSat = "";
                // The pointed satellite is matched by exact title. A match wraps the line in a red
                // span and records that it was found.
                if (title.compareTo(emplacementSat.getTitle()) == 0) {
                    pTitle = "<span style=" + sStyle + ">";
                    compSat = "</span>";
                    pointFound = true;
                }
                // each new line is put in front of the previous ones
                if (nCont >= satPrint) {
                    stIzquierdaS = pTitle + "<span class=\"boldText\">S" + String.valueOf(nCont) + space + ": " + title + "</span><span class=\"regularText\"> / " + lnbOrientation + " / " + angle + "</span>" + compSat + "<br />" + stIzquierdaS;
                } else {
                    // Because of the prepending, with 5 LNBs the right column reads S2, S1, S0
                    // from top to bottom and the left column reads S4, S3.
                    stDerechaS = pTitle + "<span class=\"boldText\">S" + String.valueOf(nCont) + space + ": " + title + "</span><span class=\"regularText\"> / " + lnbOrientation + " / " + angle + "</span>" + compSat + "<br />" + stDerechaS;
                }
            }
            // When no LNB carries the pointed satellite, an extra red line with its own label,
            // longitude and azimuth goes at the top of the left column.
            if (pointFound == false) {
                String espacioSatname = getString(R.string.point_satellite_text);
                String title = emplacementSat.getTitle();
                String lnbOrientation = emplacementSat.getLongitudeDesc();
                String lnbAngle = String.format("%1$,.2f" + getString(R.string.degrees_symbol), Math.round(Double.valueOf(emplacementSat.getAngleAZ()) * 100.00) / 100.00);
                String pointSat = "<span style=" + sStyle + "><span class=\"boldText\">" + espacioSatname + space + ": " + title + "</span><span class=\"regularText\"> / " + lnbOrientation + " / " + lnbAngle + "</span></span>";
                stIzquierdaS = pointSat + "<br />" + stIzquierdaS;
            }

            // Screens at least 720 pixels tall get one extra trailing break in each column.
            if (getApplicationContext().getResources().getDisplayMetrics().heightPixels >= 720) {
                DebugLog.LOGD("Display witdh: " + String.valueOf(getApplicationContext().getResources().getDisplayMetrics().heightPixels));
                stIzquierdaS += "<br />";
                stDerechaS += "<br />";
            }

            WebViewClient webViewClient2 = new CahorsWebViewClient();
            txtR.setWebViewClient(webViewClient2);
            // The right column is filled with the first half of the LNB lines, using the same
            // placeholder token as the message template.
            String htmlMsg = Util.getHtlmString("lnb_image_info_wrapper.html", getApplication());
            htmlMsg = htmlMsg.replace("#_REPLACE_#_STRING_#", stDerechaS);
            txtR.setVisibility(View.VISIBLE);
            txtR.setFocusable(false);
            txtR.setClickable(false);
            txtR.setBackgroundColor(0x00000000);
            txtR.loadDataWithBaseURL("file:///android_asset/", htmlMsg, "text/html", "UTF-8", null);
            txtR.reload();
            txtR.requestFocus(View.FOCUS_UP);

            WebViewClient webViewClient3 = new CahorsWebViewClient();
            txtL.setWebViewClient(webViewClient3);
            // The template is read again because htmlMsg now holds the filled right column.
            htmlMsg = Util.getHtlmString("lnb_image_info_wrapper.html", getApplication());
            htmlMsg = htmlMsg.replace("#_REPLACE_#_STRING_#", stIzquierdaS);
            txtL.setFocusable(false);
            txtL.setClickable(false);
            txtL.setBackgroundColor(0x00000000);
            txtL.loadDataWithBaseURL("file:///android_asset/", htmlMsg, "text/html", "UTF-8", null);
            txtL.reload();
            txtL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Only set in image mode, so the null check covers the text-mode path.
        if (LNBImage != null) {
            LNBImage.recycle();
            LNBImage = null;
        }
        super.onDestroy();
    }
}
