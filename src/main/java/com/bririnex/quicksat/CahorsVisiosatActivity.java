/*
 * Home screen for choosing an antenna. A collapsible list shows mono antenna titles, and a
 * separate button covers multi mode. Either choice stores an antenna on the active installation
 * held by AppPreferenceManager and opens WizardActivity. A settings button opens SettingsActivity
 * for a result; when that result carries data, this screen finishes and starts a fresh copy of
 * itself, so onCreate runs again and reapplies the stored language. Each onResume resets the
 * installation instance held by the preference manager.
 */
package com.bririnex.quicksat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;

import java.util.ArrayList;

/**
 * Acts as its own list click listener, so a tap on a mono row lands in onItemClick with the row
 * index.
 */
public class CahorsVisiosatActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String KEY_LANGUAGE_CHANGED = "language_changed";
    /**
     * Starts false to match the list being GONE at the end of onCreate. Each tap on the mono
     * header flips it.
     */
    private boolean isExpanded = false;
    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    final int SETTINGS_REQUEST_CODE = 1000;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout and every later getString call come after the
        // language call.
        AppPreferenceManager.getInstance(this.getApplication()).setLanguage(AppPreferenceManager.getInstance(this.getApplication()).getAppLanguage());
        this.setContentView(R.layout.main);

        this.findViewById(R.id.homeFooter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.site_url)));
                startActivity(myIntent);
            }
        });

        // Font asset paths come from string resources. createFromAsset throws if the asset is
        // missing, which would stop onCreate.
        Typeface latoLight = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.FONT_LIGHT));
        Typeface latoMedium = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.FONT_MEDIUM));

        ((TextView) this.findViewById(R.id.homeHeaderText)).setTypeface(latoLight);
        ((Button) this.findViewById(R.id.infoBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // switch to settings activity
                Intent settingsActivityIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(settingsActivityIntent, SETTINGS_REQUEST_CODE);
                overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);
            }
        });

        this.listView = (ListView) this.findViewById(R.id.antennaList);
        this.listView.setOnItemClickListener(this);

        // The cast needs the returned list to really be an ArrayList. Titles are copied in list
        // order, so a row index equals the antenna index used in onItemClick.
        ArrayList<Antenna> antenas = (ArrayList<Antenna>) AppPreferenceManager.getInstance(this.getApplicationContext()).getDefaultMonoAntenaList();
        String[] named = new String[antenas.size()];
        for (int i = 0; i < antenas.size(); i++) {
            named[i] = antenas.get(i).getTitle();
        }

        this.listView.setAdapter(new MyListAdapter(this, named));
        this.listView.setFadingEdgeLength(0);
        this.listView.setDividerHeight(0);
        this.listView.setVerticalFadingEdgeEnabled(false);
        this.listView.setHorizontalFadingEdgeEnabled(false);
        // A transparent cache hint plus the transparent selector below keep rows from painting a
        // solid color while scrolling or pressed.
        this.listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));

        this.listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        this.listView.setScrollbarFadingEnabled(false);
        this.listView.setSelector(android.R.color.transparent);

        // Hidden at start; the mono header's click listener shows it.
        this.listView.setVisibility(View.GONE);

        this.findViewById(R.id.monoAntenna).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggle the mono antenna list
                if (isExpanded) {
                    ((ImageView) v.findViewById(R.id.mono_group_indicator)).setImageResource(R.drawable.exp_group_collapsed);
                    listView.setVisibility(View.GONE);
                    findViewById(R.id.homeSelectModelTxt).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) v.findViewById(R.id.mono_group_indicator)).setImageResource(R.drawable.exp_group_expanded);
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.homeSelectModelTxt).setVisibility(View.GONE);
                }
                // The flag is flipped only after the views are updated, so the branch above reads
                // the state from before the tap.
                isExpanded = !isExpanded;
            }
        });

        this.findViewById(R.id.multiAntenna).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugLog.LOGI("Selected Mode: MULTI");
                // Multi mode always takes the first entry of the multi list. An empty list throws
                // IndexOutOfBoundsException at get(0).
                ArrayList<Antenna> multiAntenas = (ArrayList<Antenna>) AppPreferenceManager.getInstance(getApplicationContext()).getDefaultMultiAntenaList();
                AppPreferenceManager.getInstance(getApplication()).getActiveInstallation().setSelectedAnntena(multiAntenas.get(0));
                Intent myIntent = new Intent(getApplicationContext(), WizardActivity.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);
            }
        });

        ((TextView) this.findViewById(R.id.homeSelectModelTxt)).setTypeface(latoMedium);
        ((TextView) this.findViewById(R.id.monoModeTxt)).setTypeface(latoMedium);
        ((TextView) this.findViewById(R.id.multiModeTxt)).setTypeface(latoMedium);

    }

    /**
     * Re-reads the mono list and picks by row position. This only matches the row the user tapped
     * while the list keeps the order used to build the adapter in onCreate.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.LOGI("Selected mode: MONO");
        ArrayList<Antenna> antenas = (ArrayList<Antenna>) AppPreferenceManager.getInstance(this.getApplicationContext()).getDefaultMonoAntenaList();
        AppPreferenceManager.getInstance(getApplication()).getActiveInstallation().setSelectedAnntena(antenas.get(position));
        Intent myIntent = new Intent(getApplicationContext(), WizardActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.custom_slide_in_right, R.anim.custom_slide_out_right);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-null data from settings counts as a change. The current instance finishes and a
        // new one starts, and the new one rebuilds every text and list in onCreate.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (data != null) {
                this.finish();
                Intent myIntent = new Intent(getApplicationContext(), CahorsVisiosatActivity.class);
                startActivity(myIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.LOGD("Reset AppPreferenceManagerInstalation Instance");
        // Runs on every resume, including the return from the wizard, before the user picks an
        // antenna again.
        AppPreferenceManager.getInstance(getApplication()).resetInstalationInstance();
    }

    /**
     * A minimal adapter over the title array. getItem and getItemId both return the row position,
     * not the title.
     */
    private class MyListAdapter extends BaseAdapter {
        private Context mContext;
        private String[] mStrings;

        public MyListAdapter(Context c, String[] sArray) {
            mContext = c;
            mStrings = sArray;
        }

        @Override
        public int getCount() {
            return mStrings.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll;
            // Rows are inflated only when no recycled view is offered; otherwise convertView is
            // reused and only its text and font are reset.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                ll = (LinearLayout) inflater.inflate(R.layout.antenna_list_item_content, parent, false);
            } else {
                ll = (LinearLayout) convertView;
            }

            TextView modelItem = ((TextView) ll.findViewById(R.id.antennaNameTxt));
            // The bold typeface is loaded from assets again on every getView call, for new and
            // recycled rows alike.
            Typeface avenirbold = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.FONT_BOLD));
            modelItem.setTypeface(avenirbold);
            modelItem.setText(mStrings[position]);
            return ll;
        }
    }
}
