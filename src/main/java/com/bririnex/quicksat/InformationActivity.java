/*
 * Legal screen. The boolean extra KEY_SHOW_CGU chooses its content: when true it shows the
 * terms-of-use title and four image pages, otherwise the legal-mentions title and one image. The
 * images are decoded from drawables in onResume. The back button is wired in onStart and closes
 * the screen with a slide. onDestroy recycles the bitmap field and asks for a garbage collection.
 */
package com.bririnex.quicksat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririnex.quicksat.utils.DebugLog;

public class InformationActivity extends Activity {

    /**
     * Intent extra read in onResume. Leaving it out falls back to false, which means legal
     * mentions.
     */
    public static String KEY_SHOW_CGU = "show_cgu";

    /**
     * Reassigned after each decode, so after the terms branch it references the fourth page.
     */
    private Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.legal);

        Typeface avenirBold = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.FONT_BOLD));

        ((Button) this.findViewById(R.id.legalbackBtn)).setTypeface(avenirBold);
        ((TextView) this.findViewById(R.id.legalviewTxt)).setTypeface(avenirBold);
    }

    /**
     * Images are decoded here rather than in onCreate, so they are decoded again on every resume.
     */
    @Override
    protected void onResume() {
        TextView legalTextView = ((TextView) this.findViewById(R.id.legalviewTxt));
        ImageView infoImageView1 = (ImageView) this.findViewById(R.id.mlegalImageView);

        Boolean showCGU = getIntent().getBooleanExtra(KEY_SHOW_CGU, false);

        // Any decode or view error is logged, and the screen stays with whatever was already set.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (showCGU) {
                legalTextView.setText(getString(R.string.settings_use_conditions));
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cgu_fr_01, options);
                infoImageView1.setImageBitmap(bitmap);

                ImageView infoImageView2 = (ImageView) this.findViewById(R.id.mlegalImageView2);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cgu_fr_02, options);
                infoImageView2.setImageBitmap(bitmap);

                ImageView infoImageView3 = (ImageView) this.findViewById(R.id.mlegalImageView3);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cgu_fr_03, options);
                infoImageView3.setImageBitmap(bitmap);

                ImageView infoImageView4 = (ImageView) this.findViewById(R.id.mlegalImageView4);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cgu_fr_04, options);
                infoImageView4.setImageBitmap(bitmap);
            } else {
                legalTextView.setText(getString(R.string.settings_legal_mentions));
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.legal_mentions_fr, options);
                infoImageView1.setImageBitmap(bitmap);
            }

        } catch (Exception e) {
            DebugLog.LOGE("Error loading info images is: " + e.getMessage());
        }

        // super.onResume is called only after the images are set.
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((Button) this.findViewById(R.id.legalbackBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InformationActivity.this.finish();
                overridePendingTransition(R.anim.custom_slide_in_left, R.anim.custom_slide_out_left);
            }
        });
    }

    @Override
    protected void onDestroy() {
        DebugLog.LOGD("Memory free for info images.");

        // Recycling is guarded by the null check and followed by nulling the field, so the bitmap
        // is recycled once and never used after that.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // Only a request to the runtime; collection timing is not guaranteed.
        System.gc();

        super.onDestroy();
    }
}
