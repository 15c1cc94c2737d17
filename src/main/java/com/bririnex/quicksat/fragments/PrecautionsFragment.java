/*
 * Shows the precautions page in custom fonts and offers three ways onward. The util button moves
 * to ELEVATION_TOOL, passing PRECAUTION as the second argument. The verify button pushes
 * ARViewFragment onto the stack and sets its title. onStart rewires the shared top bar so next
 * leads to CAULCULUS and back to SAT_LIST.
 */
package com.bririnex.quicksat.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.utils.Util;

public class PrecautionsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	  View view = inflater.inflate(R.layout.precautions_view, container, false);
	  
	  Button verifyBtn = (Button)view.findViewById(R.id.verifyBtn);
	  // Font asset paths are read from string resources, so each face is set by resource, not in
	  // code.
	  Typeface boldFT = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_BOLD));
	  verifyBtn.setTypeface(boldFT);
	  
	  Button utilBtn = (Button)view.findViewById(R.id.utilBtn);
	  utilBtn.setTypeface(boldFT);
	  utilBtn.setText(R.string.util_button_label);

	  Typeface regularFT = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_REGULAR));
	  // A second typeface from the same bold resource is used for the emphasized second paragraph;
	  // the others use the regular face.
	  Typeface boldFT2 = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_BOLD));
	  TextView precautionsText1 = (TextView)view.findViewById(R.id.precautionsText1);
	  precautionsText1.setTypeface(regularFT);
	  TextView precautionsText2 = (TextView)view.findViewById(R.id.precautionsText2);
	  precautionsText2.setTypeface(boldFT2);
	  TextView precautionsText3 = (TextView)view.findViewById(R.id.precautionsText3);
	  precautionsText3.setTypeface(regularFT);
	  TextView precautionsText4 = (TextView)view.findViewById(R.id.precautionsText4);
	  precautionsText4.setTypeface(regularFT);
	  
	    // Listeners on this fragment's own buttons are set once here, while top-bar listeners are
	    // set in onStart because other screens replace them.
	    utilBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				mCallback.onNext(NavigationItem.ELEVATION_TOOL, NavigationItem.PRECAUTION);
			}
		});
	    
	  verifyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				Bundle args = new Bundle();
				// Pushes ARViewFragment by class name with an empty argument bundle. The title is
				// set here directly, since the pushed fragment's own code is not what sets it.
				Util.addFragmentToStack(getActivity(), ARViewFragment.class.getName(), true, args);
			    TextView txtView = (TextView)getActivity().findViewById(R.id.viewTxt);
			    txtView.setText(getResources().getString(R.string.arview_fragment_title));
			}
		});
	  
	  return view;
	}

	@Override
	public void onStart() {
		super.onStart();
				
		// Runs on every start, so coming back from the pushed screen restores this title and the
		// top-bar buttons.
		TextView txtView = (TextView) getActivity().findViewById(R.id.viewTxt);
		txtView.setText(getString(R.string.precautions_fragment_title));
		
	    Button nextBtn = (Button)getActivity().findViewById(R.id.nextBtn);
	    nextBtn.setVisibility(Button.VISIBLE);
	    nextBtn.setText(getString(R.string.next_txt));
	    nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				mCallback.onNext(NavigationItem.CAULCULUS, null);
			}
		});
	    
	    Button backBtn = (Button)getActivity().findViewById(R.id.backBtn);
	    backBtn.setVisibility(Button.VISIBLE);
	    backBtn.setText(getString(R.string.back_txt));
	    backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				mCallback.onBack(NavigationItem.SAT_LIST);
			}
		});
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);

	}

}
