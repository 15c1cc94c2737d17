/*
 * Shows the help page and, on each start, configures the activity's shared top bar: help title,
 * next button hidden, and the back button labelled home, leading to ZERO_POS. When the app
 * language is German, the back text shrinks to 13 unless the screen is xhigh density.
 */
package com.bririnex.quicksat.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.utils.AppPreferenceManager;

public class HelpFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	  View view = inflater.inflate(R.layout.help_view, container, false);

	  return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Done in onStart rather than onCreateView, so the shared top bar is set again each time
		// this screen becomes visible after another one changed it.
		TextView txtView = (TextView) getActivity().findViewById(R.id.viewTxt);
		txtView.setText(getString(R.string.help_fragment_title));
		
	    Button nextBtn = (Button)getActivity().findViewById(R.id.nextBtn);
	    nextBtn.setVisibility(Button.INVISIBLE);
	    
	    Button backBtn = (Button)getActivity().findViewById(R.id.backBtn);
	    backBtn.setText(getString(R.string.home_txt));
	    backBtn.setVisibility(Button.VISIBLE);
	    backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				mCallback.onBack(NavigationItem.ZERO_POS);
			}
		});
	    
	    // compareTo returns 0 only for an exact match, so only the language code "de" takes this
	    // path.
	    if (AppPreferenceManager.getInstance(getActivity().getApplication()).getAppLanguage().compareTo("de") == 0) {
	    	if (getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XHIGH) {
		     	  backBtn.setTextSize(13);
		     }
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);

	}

}
