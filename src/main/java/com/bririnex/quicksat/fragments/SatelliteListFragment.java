/*
 * Runs the satellite-choice step of the installation flow for the active Installation held by
 * AppPreferenceManager. On each start it asks the web service for the satellites visible from the
 * user's latitude, longitude and country. It lists them as radio buttons in MONO mode and as
 * checkboxes otherwise, with any satellites the user added by hand placed at the top. Each pick
 * computes azimuth and elevation through CahorsEmplacementCalc and writes the selection back to
 * the Installation. The shared Next button then computes the emplacement, locally in MONO mode or
 * through the web service otherwise, stores it, and moves on to PRECAUTION. An inline dialog
 * validates and saves new hand-added satellites.
 */
package com.bririnex.quicksat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Antenna.CahorsMode;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.CahorsEmplacementCalc;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.utils.DecimalDigitsInputFilter;
import com.bririnex.quicksat.utils.Util;
import com.bririnex.quicksat.ws.ServiceManagerFacade;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl;
import com.bririnex.quicksat.ws.ServiceManagerFacadeImpl.ErrorCode;
import com.bririnex.quicksat.ws.WebServiceCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SatelliteListFragment extends BaseFragment {

	/**
	 * Satellites chosen on the current list. fillData clears it on each rebuild, and MONO clicks
	 * clear it before adding, so MONO holds at most one entry. Other modes add only while the size
	 * is below 6, so they hold at most 6.
	 */
	private List<Satellite> selectedSatellitesCollection;
	/**
	 * Guards the shared overlay so a request adds it once and removes it once; onCreateView resets
	 * it to false for each new view.
	 */
	private Boolean isShowingOverlay;
	/**
	 * Root view from onCreateView; the dialog, overlay and enableRadios all reach their views
	 * through it.
	 */
	private View thisView;
	/**
	 * The Next button belongs to the activity layout, not this fragment's view. It stays null
	 * until onCreateView runs, which is why the enable and disable helpers check it.
	 */
	private Button nextBtn;
	/**
	 * Set by the Next click handler to decide between navigating and resetting the calculated
	 * values.
	 */
	boolean goToNext = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made once per fragment instance rather than per view, so only fillData and the click
		// handlers change its contents.
		selectedSatellitesCollection = new ArrayList<Satellite>();
	}

	/**
	 * Builds one selectable row for a satellite. The app mode picks a RadioButton or a CheckBox
	 * layout. The Satellite is stored as the view's tag, and the click handlers read it back from
	 * there to compute and record the selection.
	 */
	private CompoundButton getRadioForSatellite(Satellite satellite, Typeface typeface, LayoutInflater lf){
		final CompoundButton button;
		// Captured when the row is built and used for the emplacement calculation. The click
		// handlers fetch the active Installation again when a click happens, to store the
		// selection.
		final Installation _install = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
		if(AppPreferenceManager.getInstance(getActivity().getApplication()).getAppMode() == CahorsMode.MONO){
			button = (CompoundButton) lf.inflate(R.layout.radio_view, null);
			button.setText(satellite.getTitleDesc());	
			if (typeface != null) {
				button.setTypeface(typeface);
				button.setTextSize(18);
			}
			button.setTag(satellite);
			final RadioButton radio = (RadioButton)button; 
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clearing first makes a new radio pick replace the previous one, so the
					// stored selection always has exactly this satellite.
					selectedSatellitesCollection.clear();
					Installation _idata = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
					StringBuilder errorBuilder = new StringBuilder();		
					// The calculation writes its result code into errorBuilder. The code is then
					// compared as text with ErrorCode.OK.
					Emplacement emplacement = CahorsEmplacementCalc.calcEmplacementDataForMode(_install, ((Satellite)radio.getTag()).getLongitude(), errorBuilder);
					if(errorBuilder.toString().compareTo(ErrorCode.OK.toString()) == 0){
						//Active next buttom
						activeNextButtom();
						((Satellite)radio.getTag()).setAzimuth((float)emplacement.getAzimuth());
						((Satellite)radio.getTag()).setElevation((float)emplacement.getElevation());
					}else {
						DebugLog.LOGE("ERROR CODE MAL");
					}
					selectedSatellitesCollection.add(((Satellite)radio.getTag()));
					_idata.setSelectedSatellites(selectedSatellitesCollection);
				}
			});
		}else{
			button = (CompoundButton) lf.inflate(R.layout.check_box_view, null);
			if (typeface != null) {
				button.setTypeface(typeface);
				button.setTextSize(18);
			}
			button.setText(satellite.getTitleDesc());
			
			button.setTag(satellite);
			final CheckBox check = (CheckBox)button;
		    //Add onClickListener
		    button.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		        	// Handles a checkbox click, after the CheckBox has already flipped its own
		        	// checked state.
		        	Installation _idata = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
			        //Check 
			        if(check.isChecked()){
			        	//Save to collection
			        	if(!selectedSatellitesCollection.contains(check.getTag())){
			        		// The cap keeps the list at six or fewer. For example, with six
			        		// already chosen, checking a seventh unchecks it, shows the alert and
			        		// leaves the list unchanged.
			        		if(selectedSatellitesCollection.size() < 6){
			        			StringBuilder errorBuilder = new StringBuilder();
			        			Emplacement emplacement = CahorsEmplacementCalc.calcEmplacementDataForMode(_install, ((Satellite)check.getTag()).getLongitude(), errorBuilder);
			        			if(errorBuilder.toString().compareTo(ErrorCode.OK.toString()) == 0){
			        				((Satellite)check.getTag()).setAzimuth((float)emplacement.getAzimuth());
			        				((Satellite)check.getTag()).setElevation((float)emplacement.getElevation());
			        				activeNextButtom();
			        			}else {
			        				DebugLog.LOGE("ERROR CODE MAL");
			        			}
			        			selectedSatellitesCollection.add(((Satellite)check.getTag()));
			        		}else{
			        			// Undoing the check keeps the visible state in line with the list,
			        			// which did not take the satellite.
			        			check.setChecked(false);
			        			Util.showAlertDialog(getActivity(),  getString(R.string.satellite_selection_alert_text));
			        		}
			        	}
			        }else{
			        	//Remove from collection
			        	if(selectedSatellitesCollection.contains(check.getTag())){
			        		// contains and remove are called with the tag object, the same
			        		// Satellite that was added when the box was checked.
			        		selectedSatellitesCollection.remove(check.getTag());
			        	}
			        }
			        
			        // Next is disabled only when the list empties. Unchecking one of several
			        // satellites leaves it as it was.
			        if(selectedSatellitesCollection.isEmpty()){
			        	disableNextButtom();
			        }
			        
			        // Runs after every click, including removals and a rejected seventh pick, so
			        // the Installation always gets the current list.
			        _idata.setSelectedSatellites(selectedSatellitesCollection);
		        }
		    });
		}
		
		return button;
	}
	
	/**
	 * Last list returned by the web service. It stays null until the first successful fetch, and
	 * validateManuallyAddSatellite also reads it for its duplicate check.
	 */
	ArrayList<Satellite> allSatellites = null;
	/**
	 * Rebuilds the list from scratch: it removes every row, clears the selection, appends one row
	 * per fetched satellite, then restores the saved hand-added satellites at the top.
	 */
	private void fillData(ArrayList<Satellite> satellites) {
		
		// Looked up through the activity, so the fragment's view must already be attached when the
		// fetch returns.
		RadioGroup _radioGroup = (RadioGroup) getActivity().findViewById(R.id.satellite_mono_list);
		_radioGroup.removeAllViews();
		int size = satellites.size();
	    selectedSatellitesCollection.clear();
		//used for Typeface to the buttons & edittexts
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources()
				.getString(R.string.FONT_MEDIUM));
		LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < size; i++) {
			CompoundButton button = getRadioForSatellite(satellites.get(i), typeface, lf);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Appending at the current child count keeps the rows in the order the server
			// returned.
			_radioGroup.addView(button, _radioGroup.getChildCount(), params);
		}
		//Load the last manually added satellites from installation
		Installation _installation = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
		if(_installation.getManuallyAddedSatellites() != null && !_installation.getManuallyAddedSatellites().isEmpty()){
			// addManuallySatelliteSaving inserts at index 0, so the loop runs backwards to keep
			// the stored order. For a stored list [C,B,A], inserting A, then B, then C leaves
			// C,B,A at the top. Passing false avoids saving them again.
			for (int i = _installation.getManuallyAddedSatellites().size() -1; i >= 0; i--){
				addManuallySatelliteSaving(_installation.getManuallyAddedSatellites().get(i).getLongitude(), _installation.getManuallyAddedSatellites().get(i).getTitle(),
											_installation.getManuallyAddedSatellites().get(i).getLongitudeDesc(), false);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view starts with no overlay attached.
		isShowingOverlay = false;
		//used for Typeface to the buttons & edittexts
		Typeface typefaceButton = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources()
				.getString(R.string.FONT_MEDIUM));
		Typeface typefaceDialog = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources()
				.getString(R.string.FONT_REGULAR));
		
		// Inflated without attaching, because the fragment framework attaches the returned view
		// itself.
		thisView = inflater.inflate(R.layout.satellite_list, container, false);
		//Setting the add satellite button enabled
		thisView.findViewById(R.id.btnAddSatellite).setEnabled(true);
		//Setting the radio group enabled
		thisView.findViewById(R.id.satellite_mono_list).setEnabled(true);
		
		TextView textViewSatName = (TextView) thisView.findViewById(R.id.sat_name);
		TextView textViewSatLong = (TextView) thisView.findViewById(R.id.sat_longitude);
		TextView textViewSatDirection = (TextView) thisView.findViewById(R.id.sat_dir);
		textViewSatName.setTypeface(typefaceButton);
		textViewSatLong.setTypeface(typefaceButton);
		textViewSatDirection.setTypeface(typefaceButton);
		
		final EditText _edtName = (EditText)thisView.findViewById(R.id.edt_name);
		final EditText _edtLong = (EditText)thisView.findViewById(R.id.edt_long);
		_edtLong.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3,2) });
		_edtName.setTypeface(typefaceButton);
		_edtLong.setTypeface(typefaceButton);
		
		//Setup the add manually satellite dialog
		final Button addSatBtn = (Button)thisView.findViewById(R.id.btn_add_sat);
		addSatBtn.setTypeface(typefaceDialog);
		final RadioButton _chbE = (RadioButton)thisView.findViewById(R.id.chbE);
		final RadioButton _chbW =  (RadioButton)thisView.findViewById(R.id.chbW);
		_chbE.setTypeface(typefaceButton);
		_chbW.setTypeface(typefaceButton);
		
		// The close icon hides the add dialog, restores the add button and the list, and hides the
		// keyboard for both fields.
		ImageView _closeBtn = (ImageView)thisView.findViewById(R.id.arview_dialog_image);
		_closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				thisView.findViewById(R.id.layout_add_sat_dialog).setVisibility(View.GONE);
				//Setting the add satellite button enabled
				thisView.findViewById(R.id.btnAddSatellite).setEnabled(true);
				//Setting the radio group enabled
				thisView.findViewById(R.id.satellite_mono_list).setEnabled(true);
				enableRadios(true);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_edtName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(_edtLong.getWindowToken(), 0);
			}
		});
		
		// Adds a hand-entered satellite. An empty longitude shows an alert. Text that does not
		// parse as a number shows the coordinates alert and stops.
		addSatBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!_edtLong.getText().toString().isEmpty()){
					double longitude;
					try {
						longitude = Double.valueOf(_edtLong.getText().toString());
					} catch (NumberFormatException e) {
						// Text such as a lone "." is no number.
						Util.showAlertDialog(getActivity(), getString(R.string.calculs_wrong_satellite_coordinates_message));
						return;
					}
					String name = _edtName.getText().toString();
					String longitudeDesc = "";
					// East maps to 0 and West to 1. If neither is checked, direction stays 0 and
					// the cardinal suffix stays empty.
					int direction = 0;
					switch (((RadioGroup)thisView.findViewById(R.id.add_sat_dir_group)).getCheckedRadioButtonId()) {
					case R.id.chbE: //East satellite
						direction = 0;
						longitudeDesc = getString(R.string.manual_sat_cardinal_east);
					break;
					case R.id.chbW: //West satellite
						direction = 1;
						longitudeDesc = getString(R.string.manual_sat_cardinal_west);
					break;
					default:
					break;
					}
					// West longitudes are negated before validation and storage. For example, 30
					// with W checked is validated and saved as -30, while 30 with E stays 30.
					if(validateManuallyAddSatellite(direction == 1 ? -longitude : longitude, name, direction)){
						// The latitude 20 only carries the longitude. The value saved is the
						// LatLng's longitude, as in the validation step.
						LatLng _loc = new LatLng(20, longitude);
						if(direction == 1)
							_loc = new LatLng(20, -1*longitude);
						addManuallySatellite(_loc.longitude, name, longitudeDesc);
						
						// After a successful add, the dialog closes the same way the close icon
						// closes it.
						thisView.findViewById(R.id.layout_add_sat_dialog).setVisibility(View.GONE);
						//Setting the add satellite button enabled
						thisView.findViewById(R.id.btnAddSatellite).setEnabled(true);
						//Setting the radio group enabled
						thisView.findViewById(R.id.satellite_mono_list).setEnabled(true);
						enableRadios(true);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(_edtName.getWindowToken(), 0);
						imm.hideSoftInputFromWindow(_edtLong.getWindowToken(), 0);
					}else {
						// validateManuallyAddSatellite has already shown the matching alert, so
						// this branch only logs.
						DebugLog.LOGD("Not valid data to add new satellite");
					}
				}else {
					Util.showAlertDialog(getActivity(),  getString(R.string.add_sat_empty_data));
				}
			}
		});
		// Opening the dialog clears both fields and preselects East. It disables the add button
		// and the list so the selection cannot change while the dialog is open.
		Button addSatelliteBtn = (Button)thisView.findViewById(R.id.btnAddSatellite);
		addSatelliteBtn.setTypeface(typefaceDialog);
		addSatelliteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_edtName.setText("");
				_edtLong.setText("");
				_chbE.setChecked(true);
				_chbW.setChecked(false);
				thisView.findViewById(R.id.layout_add_sat_dialog).setVisibility(View.VISIBLE);
				//Setting the add satellite button disabled
				thisView.findViewById(R.id.btnAddSatellite).setEnabled(false);
				//Setting the radio group disabled
				thisView.findViewById(R.id.satellite_mono_list).setEnabled(false);
				enableRadios(false);
			}
		});
		
		//Set the screen title
		TextView textViewTitle = (TextView) getActivity().findViewById(R.id.viewTxt);
		// The title and the Next and Back buttons live in the activity layout, not the fragment's
		// view.
		textViewTitle.setText(getString(R.string.select_satellite));
		
		//Set the next button
		nextBtn = (Button) getActivity().findViewById(R.id.nextBtn);
		// Next starts disabled until a pick gets an OK emplacement result.
		disableNextButtom();
		
		//Set back butto to go back
		getActivity().findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activeNextButtom();
				mCallback.onBack(NavigationItem.CHOICE_SAT);
			}
		});
		return thisView;
	}


	/**
	 * Sets the help text for the mode, then fetches the satellite list on every start if the
	 * device is online. Offline, it offers to open the wireless settings instead.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), 
					getActivity().getResources().getString(R.string.FONT_REGULAR));
		TextView textContent = (TextView) getActivity().findViewById(R.id.textContent);
		if (typeface != null) {
			textContent.setTypeface(typeface);
		}
		textContent.setTextSize(16);
		
		if(AppPreferenceManager.getInstance(getActivity().getApplication()).getAppMode() == CahorsMode.MONO){
			String selectSatelliText = getString(R.string.select_satellite_content_mono);
			textContent.setText(selectSatelliText);
		}else{
			String selectSatelliText = getString(R.string.select_satellite_content_multi);
			textContent.setText(selectSatelliText);
		}
		if (Util.isOnline(getActivity().getApplicationContext())) {
			//Get all satellites from web
			LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The overlay is inflated once and reused, both here and by the Next request.
			if(overlayView == null){
				overlayView = lf.inflate(R.layout.overlay, (ViewGroup) thisView, false);
			}
			ServiceManagerFacade actServiceManager = ServiceManagerFacadeImpl.getInstance(getString(R.string.SERVER_URL), getActivity().getApplicationContext());
			Installation _idata = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
			// The result reaches fillData through onSuccess. onStart and onFinish show and hide
			// the overlay around the request.
			actServiceManager.getAllSatelitesByLatLong(_idata.getUserLatitude(), _idata.getUserLongitude(), _idata.getUserCountryCode(), 
							new WebServiceCallback() {

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result) {
					// The cast assumes the service returns an ArrayList of Satellite.
					allSatellites = (ArrayList<Satellite>) result;
					for(Satellite sat : allSatellites)
						DebugLog.LOGD(sat.toString());
					fillData(allSatellites);
				}
				
				@Override
				public void onFailure(String errorMsg) {
					// A null message is only logged. The branch below handles non-null messages.
					if(errorMsg == null){
						DebugLog.LOGE(ErrorCode.INTERNAL_ERROR.toString());
					}else{
						if(!errorMsg.isEmpty())
							DebugLog.LOGE(errorMsg);
						// Any error other than EMPTY_LIST clears the manual-location flag and
						// zeroes the temporary manual coordinates on the Installation.
						if(errorMsg.compareTo(ErrorCode.EMPTY_LIST.toString()) != 0){
							AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setLocationManual(false);
							AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserTemporalManualLatitude(0);
							AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setUserTemporalManualLongitude(0);
						}
						// EMPTY_LIST shows an alert whose button goes back to CHOICE_SAT.
						// INVALID_PARAMETERS and INTERNAL_ERROR are only logged. Any other message
						// is shown to the user as the alert text.
						if(errorMsg.compareTo(ErrorCode.EMPTY_LIST.toString()) == 0){
							DebugLog.LOGD("Go to back because satellite list is empty");
							Util.showAlertDialog(getActivity(), getResources().getString(R.string.satellites_list_empty_message), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mCallback.onBack(NavigationItem.CHOICE_SAT);
									dialog.dismiss();
								}
							});
						}else if(errorMsg.compareTo(ErrorCode.INVALID_PARAMETERS.toString()) == 0){
							DebugLog.LOGE(ErrorCode.INVALID_PARAMETERS.toString());
						}else if(errorMsg.compareTo(ErrorCode.INTERNAL_ERROR.toString()) == 0){
							DebugLog.LOGE(ErrorCode.INTERNAL_ERROR.toString());
						}else {
							Util.showAlertDialog(getActivity(), errorMsg);
						}
					}
				}
				
				@Override
				public void onStart() {
					DebugLog.LOGD("start list satelite show splash...");
					// Removing before adding makes sure the overlay has no parent, since addView
					// rejects a child that already has one.
					if(!isShowingOverlay){
						isShowingOverlay = true;
						((ViewGroup)thisView).removeView(overlayView);
						((ViewGroup)thisView).addView(overlayView);
					}
				}

				@Override
				public void onFinish() {
					DebugLog.LOGD("finish list satellite close splash...");
					// The flag makes onFinish a no-op when onStart did not add the overlay.
					if(isShowingOverlay){
						((ViewGroup)thisView).removeView(overlayView);
						isShowingOverlay = false;
					}
				}
			});
		}else{
			DialogInterface.OnClickListener newBut = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Go to wifi list
					Intent wirelessSettingsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					// The settings screen is started from the application context, which Android
					// allows only with FLAG_ACTIVITY_NEW_TASK.
					wirelessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().getApplicationContext().startActivity(wirelessSettingsIntent);
					dialog.dismiss();
				}
			};
			Util.showAlertDialog(getActivity(), getResources().getString(R.string.information_alert_title), 
												getResources().getString(R.string.device_offline_message), newBut, getResources().getString(R.string.yes), getResources().getString(R.string.no));
		}
		
	}
	
	/**
	 * Enabling also attaches the click listener, and disabling detaches it, so a disabled Next
	 * button does nothing even if it is later enabled elsewhere.
	 */
	void activeNextButtom(){
		 if(nextBtn != null){
			 nextBtn.setEnabled(true);
			 nextBtn.setOnClickListener(nextBtnClickListener);
		 }
	}
	
	void disableNextButtom(){
		 if(nextBtn != null){
			 nextBtn.setEnabled(false);
			 nextBtn.setOnClickListener(null);
		 }
	}
	
	/**
	 * Computes the final emplacement for the current selection and decides whether to move on to
	 * PRECAUTION.
	 */
	OnClickListener nextBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AppPreferenceManager _preferenceManager = AppPreferenceManager.getInstance(getActivity().getApplication());
			// Each press decides anew; an earlier press's success does not carry over.
			goToNext = false;
			// MONO mode calculates locally from the active installation. OK stores the emplacement
			// and allows navigation. EMPTY_LIST and WRONG_COORDINATES show alerts. The other codes
			// are only logged.
			if(_preferenceManager.getAppMode() == CahorsMode.MONO){
				StringBuilder errorBuilder = new StringBuilder();
				Emplacement emplacement = CahorsEmplacementCalc.calcEmplacementDataForMode(_preferenceManager.getActiveInstallation(), errorBuilder);
				DebugLog.LOGD(errorBuilder.toString());
				if(errorBuilder.toString().compareTo(ErrorCode.OK.toString()) == 0){
					//Setting all emplacement data to installation for reusing
        			_preferenceManager.getActiveInstallation().setSelectedEmplacement(emplacement);
					goToNext = true;
				}else if(errorBuilder.toString().compareTo(ErrorCode.EMPTY_LIST.toString()) == 0){
					Util.showAlertDialog(getActivity(), getResources().getString(R.string.calculs_empty_list_message));
				}else if(errorBuilder.toString().compareTo(ErrorCode.WRONG_SATELLITE_COORDINATES.toString()) == 0){
					DebugLog.LOGE(ErrorCode.WRONG_SATELLITE_COORDINATES.toString());
				}else if(errorBuilder.toString().compareTo(ErrorCode.WRONG_COORDINATES.toString()) == 0){
					Util.showAlertDialog(getActivity(), getResources().getString(R.string.lat_long_error));
				}else if(errorBuilder.toString().compareTo(ErrorCode.WRONG_CALCULATED_VALUES.toString()) == 0){
					DebugLog.LOGE(ErrorCode.WRONG_CALCULATED_VALUES.toString());
				}else if(errorBuilder.toString().compareTo(ErrorCode.INTERNAL_ERROR.toString()) == 0){
					DebugLog.LOGE(ErrorCode.INTERNAL_ERROR.toString());
				}
			}else{
				// Other modes ask the web service, which needs a network connection, and send the
				// user's language along.
				if(Util.isOnline(getActivity().getApplicationContext())){
					LayoutInflater lf = LayoutInflater.from(getActivity());
					if(overlayView == null){
						overlayView = lf.inflate(R.layout.overlay, (ViewGroup) thisView, false);
					}
					ServiceManagerFacade satActServiceManager = ServiceManagerFacadeImpl.getInstance(getString(R.string.SERVER_URL), 
																				getActivity().getApplicationContext());
					List<Satellite> antennaSatellites = new ArrayList<Satellite>(); 
					List<Satellite> customAntennaSatellites = new ArrayList<Satellite>();
					for(int i = 0; i < _preferenceManager.getActiveInstallation().getSelectedSatellites().size(); i++){
						// -666 is the id addManuallySatelliteSaving gives hand-added satellites,
						// so this splits them from the server-known ones.
						if(_preferenceManager.getActiveInstallation().getSelectedSatellites().get(i).id == -666){
							customAntennaSatellites.add(_preferenceManager.getActiveInstallation().getSelectedSatellites().get(i));
						}else {
							antennaSatellites.add(_preferenceManager.getActiveInstallation().getSelectedSatellites().get(i));
						}
					}
					final Installation _idata = _preferenceManager.getActiveInstallation();
					satActServiceManager.getAntennaEmplacementWithCustomSat(antennaSatellites, customAntennaSatellites, 
															_idata.getUserLatitude(), _idata.getUserLongitude(),
															_preferenceManager.getActiveInstallation().getUserCountryCode(), 
															AppPreferenceManager.getInstance(getActivity().getApplication()).getAppLanguage(), new WebServiceCallback() {
																
																@Override
																public void onSuccess(Object result) {
																	//Go to next fragment
																	Emplacement emplacement = (Emplacement) result;
																	//Setting all emplacement data to installation for reusing
																	AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().setSelectedEmplacement(emplacement);
																	goToNext = true;
																	// This branch navigates from the success callback
																	// itself, after storing the returned emplacement.
																	mCallback.onNext(NavigationItem.PRECAUTION, null);
																}
																
																@Override
																public void onFailure(String errorMsg) {
																	// An empty message falls back to the generic server
																	// error text. A non-empty one is logged and shown as
																	// is.
																	if(!errorMsg.isEmpty()){
																		DebugLog.LOGE(errorMsg);
																		Util.showAlertDialog(getActivity(), errorMsg);
																	}else {
																		Util.showAlertDialog(getActivity(), getResources().getString(R.string.server_error_message));
																	}
																}
																
																@Override
																public void onStart() {
																	DebugLog.LOGD("Started satellite list show splash...");
																	// Same overlay guard as the list fetch, shared
																	// through isShowingOverlay.
																	if(!isShowingOverlay){
																		isShowingOverlay = true;
																		((ViewGroup)thisView).removeView(overlayView);
																		((ViewGroup)thisView).addView(overlayView);
																	}
																}

																@Override
																public void onFinish() {
																	DebugLog.LOGD("Finished satellite list close splash...");
																	if(isShowingOverlay){
																		((ViewGroup)thisView).removeView(overlayView);
																		isShowingOverlay = false;
																	}
																}
															});
				}
				else{
					DialogInterface.OnClickListener newBut = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Go to wifi list
							Intent wirelessSettingsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							wirelessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().getApplicationContext().startActivity(wirelessSettingsIntent);
							dialog.dismiss();
						}
					};
					Util.showAlertDialog(getActivity(), getResources().getString(R.string.information_alert_title), 
										getResources().getString(R.string.device_offline_message), newBut, getResources().getString(R.string.yes), getResources().getString(R.string.no));
				}
			}
			//Go to next fragment
			if(goToNext){
				DebugLog.LOGD("Go to next item from satellite list");
				mCallback.onNext(NavigationItem.PRECAUTION, null);
			}else{
				//resetting values on preferences
				AppPreferenceManager.getInstance(getActivity().getApplication()).resetCalculusValues();
				DebugLog.LOGD("Stay on satellite list");
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing of the selection is saved here. The next fetch rebuilds the list and fillData
		// clears the selection.
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Shared loading overlay, inflated lazily into thisView by either request.
	 */
	private View overlayView;
	
	/**
	 * validate if satellites is duplicated and valid coordinates
	 * @param longitude
	 * @param name
	 * @param direction 0-east, 1-west
	 * @return true if could add to list, false in other case
	 */
	
	public boolean validateManuallyAddSatellite(double longitude, String name, int direction) {
		//Check if already was added to list

		boolean isDuplicated = false;
		// A satellite counts as a duplicate when its title matches exactly and its longitude is
		// exactly equal. Both the saved hand-added list and the fetched list are checked. For
		// example, "Sat" at -30 clashes with a saved "Sat" at -30, but "Sat" at 30 does not.
		Installation _installation = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
		//Check if is a duplicated value
		if(_installation.getManuallyAddedSatellites() != null && !_installation.getManuallyAddedSatellites().isEmpty()){
			satellites_loop:
			for(int i = 0; i < _installation.getManuallyAddedSatellites().size(); i++){
				if(_installation.getManuallyAddedSatellites().get(i).getTitle().compareTo(name) == 0 && _installation.getManuallyAddedSatellites().get(i).getLongitude() == longitude){
					isDuplicated = true;
					break satellites_loop;
				}
			}
		}
		// Before the first successful fetch allSatellites is null, so only the saved hand-added
		// satellites are checked.
		if(allSatellites != null && !allSatellites.isEmpty()){
			satellites_loop:
			for(int i = 0; i < allSatellites.size(); i++){
				if(allSatellites.get(i).getTitle().compareTo(name) == 0 && allSatellites.get(i).getLongitude() == longitude){
					isDuplicated = true;
					break satellites_loop;
				}
			}
		}
		
		//Check if is according to satellite name validation
		if(!isDuplicated){
			LatLng pos = new LatLng(20, longitude);
			DebugLog.LOGD(String.valueOf(pos.longitude));
			// Acceptance needs a non-empty name, direction 0 or 1, and a longitude that
			// Util.isValidLocation accepts at the fixed latitude 20.
			if(name != null && !name.isEmpty() && (direction == 0 || direction == 1) && Util.isValidLocation(pos)){
				return true;
			}
			// With good name and direction, the only remaining failure is the location, which gets
			// the coordinates alert. A missing name gets the empty-data alert.
			if(name != null && !name.isEmpty() && (direction == 0 || direction == 1)){
				if(!Util.isValidLocation(pos)){
					Util.showAlertDialog(getActivity(), getString(R.string.calculs_wrong_satellite_coordinates_message));
				}
			}else{
				Util.showAlertDialog(getActivity(), getString(R.string.add_sat_empty_data));
			}
		}else{
			Util.showAlertDialog(getActivity(), getString(R.string.duplicated_manual_added_satellite));
		}
		// Every rejected path ends here after showing at most one alert.
		return false;
	}
	public void addManuallySatellite(double longitude, String name, String longitudeDesc) {
		// Entry point for user-entered satellites, so the satellite is also saved on the
		// installation.
		addManuallySatelliteSaving(longitude, name, longitudeDesc, true);
	}
	
	/**
	 * Builds a satellite with the -666 marker id and inserts its row at the top of the list. With
	 * isManually true it also builds the longitude text and saves the satellite. With false it
	 * uses the given text unchanged, which fillData relies on when restoring saved satellites.
	 */
	public void addManuallySatelliteSaving(double longitude, String name, String longitudeDesc, boolean isManually) {
		Installation _installation = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
		
		Satellite satellite = new Satellite();
		satellite.setId(-666);
		satellite.setLongitude(longitude);
		satellite.setTitle(name);
		if(isManually){//if was added manually then need to sort out the longitude desc and add to preferences
			// For example, -30.5 with the West suffix becomes "30.50" plus that suffix.
			// String.format uses the default locale, so the decimal separator can differ.
			longitudeDesc = String.format("%.2f", Math.abs(longitude)) + longitudeDesc;
			satellite.setLongitudeDesc(longitudeDesc);
			//save on installment data for reusing
			List<Satellite> manualSatellites = new ArrayList<Satellite>();
			// The new satellite goes first, followed by the old ones, so the saved list is newest
			// first. fillData's backward loop depends on that order.
			manualSatellites.add(satellite);
			if(_installation.getManuallyAddedSatellites() != null && !_installation.getManuallyAddedSatellites().isEmpty()){
				manualSatellites.addAll(_installation.getManuallyAddedSatellites());
			}
			_installation.setManuallyAddedSatellites(manualSatellites);
		}else{
			satellite.setLongitudeDesc(longitudeDesc);
		}

		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources()
				.getString(R.string.FONT_MEDIUM));
		LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Found through the activity, like in fillData, so the view must be attached.
		RadioGroup _radioGroup = (RadioGroup) getActivity().findViewById(R.id.satellite_mono_list);
		CompoundButton button = getRadioForSatellite(satellite, typeface, lf);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Index 0 places hand-added satellites above the fetched ones.
		_radioGroup.addView(button, 0, params);
	}
	
	/**
	 * Turns the whole list on or off while the add dialog is open. It sets enabled on every row
	 * and installs touch listeners that return true, consuming the touch, when disabled, and
	 * false, passing it on, when enabled.
	 */
	void enableRadios(final boolean aEnable) {
		ScrollView _scroolView = (ScrollView) thisView.findViewById(R.id.svListContainer);
		for(int i = 0; i < _scroolView.getChildCount(); i++){
			// A ScrollView holds at most one direct child. The cast expects that child to be the
			// satellite RadioGroup.
			RadioGroup _radioGroup = (RadioGroup) _scroolView.getChildAt(i);
			_radioGroup.setEnabled(aEnable);
			_radioGroup.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return !aEnable;
				}
			});
			for(int j = 0; j < _radioGroup.getChildCount(); j++){
				_radioGroup.getChildAt(j).setEnabled(aEnable);
			}
		}
		_scroolView.setEnabled(aEnable);
		// Consuming touches on the ScrollView as well also stops scrolling while the list is
		// disabled.
		_scroolView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return !aEnable;
			}
		});
	}
}
