/*
 * Points the user toward an installation's target azimuth by combining accelerometer and
 * magnetometer readings into a true-north heading. One shared sensor listener smooths each raw
 * reading with lowPass and, at most every 50 ms, runs calculateOrientation to fill
 * azimuthPitchRoll and then updateOrientation to push it to the CompassView, the heading label and
 * the vibrator. onResume loads the target azimuth and the user's position from the active
 * installation before registering the sensors, and onPause unregisters them. onStop restores the
 * shared top bar's back button and title size that onResume changed.
 */
package com.bririnex.quicksat.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.Util;
import com.bririnex.quicksat.views.CompassView;

import java.util.Date;

public class CompassFragment extends BaseFragment {
	static final String fTAG = "CahorsVisioat";

	final int GPSRefreshTime=2000;
  
	/** Vecteur des vibrations du téléphone. */
	Vibrator Vib;
	
	/** Azimut */
	Float azimut;
	
	/** UI */
  CompassView compassView;
  /**
   * Static, so the last known position is shared by every instance. onResume seeds it from the
   * active installation, fLocationListener overwrites it, and calculateOrientation reads latitude,
   * longitude and altitude to compute magnetic declination.
   */
  public static double latitude;
  public static double longitude;
  public static double altitude;
  public static double speed;
  public static double precision;
  public static Date lastGpsOnDay;
  
  TextView targetText;
  Button testButton;
  
  /**
   * Smoothed accelerometer and magnetometer vectors, updated in place by lowPass. Both start at
   * zero, so the first readings ramp up toward the real values over several events.
   */
  float[] AValues = new float[3];
  float[] MValues = new float[3];
  int  currentDistance;
  View thisView;
  
  /**
   * Set on each onResume from the fragment arguments; it chooses the back button's label, style
   * and destination.
   */
  private Boolean calledFromCalculs;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
       
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	  
	  thisView = inflater.inflate(R.layout.compass, container, false);
	  
	  compassView = (CompassView)thisView.findViewById(R.id.compassView);
	        
	  sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
	  // Registers orientation and accelerometer at normal rate. onResume registers the same
	  // listener again with the magnetometer added at UI rate, and onPause removes every
	  // registration of it.
	  sensorManager.registerListener(fSensorEventListener, sensorManager.getDefaultSensor(
	    Sensor.TYPE_ORIENTATION),
      SensorManager.SENSOR_DELAY_NORMAL);
	  sensorManager.registerListener(
	      fSensorEventListener, sensorManager.getDefaultSensor(
	      Sensor.TYPE_ACCELEROMETER),
	      SensorManager.SENSOR_DELAY_NORMAL);
	  
	  Vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	        	    
	  targetText = (TextView)thisView.findViewById(R.id.targetText);
	  
	  Typeface boldFT = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_BOLD));
	  targetText.setTypeface(boldFT);
	  
	  Typeface regularFT = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_REGULAR));

	  TextView txtDegrees = (TextView)thisView.findViewById(R.id.degreesTxt);
	  txtDegrees.setTypeface(regularFT);
	  
	  // The title, next and back buttons live in the hosting activity's layout, not in this
	  // fragment's view, so they are looked up through getActivity().
	  TextView txtView = (TextView)getActivity().findViewById(R.id.viewTxt);
	  txtView.setText(getString(R.string.compass_fragment_title));
	  
	  Button nextBtn = (Button)getActivity().findViewById(R.id.nextBtn);
	  nextBtn.setVisibility(Button.INVISIBLE);
	  
	  Button backBtn = (Button)getActivity().findViewById(R.id.backBtn);
	  backBtn.setVisibility(Button.VISIBLE);

	  ImageView compassImage = (ImageView)thisView.findViewById(R.id.compassImage);
	  RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	  ip.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  
	  // Top margin in dp is picked by screen density: above xhigh 40, xhigh 25, high 1, medium 15,
	  // any other density 1. The later checks override the first if/else, so xhigh (320 dpi) first
	  // gets 1 and then 25.
	  int margin=0;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH)
		  margin=40;
	  else
		  margin=1;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH)
		  margin=25;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH)
		  margin=1;
	  else if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		  margin=15;
	  
	  // Converts dp to pixels with the density scale; xhigh has scale 2.0, so 25 dp becomes 50 px.
	  ip.topMargin = (int)(margin*getActivity().getResources().getDisplayMetrics().density);
	  compassImage.setLayoutParams(ip);
	  
	  RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	  tp.addRule(RelativeLayout.CENTER_HORIZONTAL);

	  // Same scheme for the heading label: above xhigh 15, xhigh 3, high -25, medium 2, otherwise
	  // 1. On high density (scale 1.5), -25 gives -37.5, truncated to -37 px, which pulls the
	  // label up over the image.
	  margin=0;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH)
		  margin=15;
	  else
		  margin=1;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH)
		  margin=3;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH)
		  margin=-25;
	  else if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		  margin=2;
	  tp.topMargin = (int)(margin*getActivity().getResources().getDisplayMetrics().density);
	  targetText.setLayoutParams(tp);
	  
	  ImageView compassImageRect = (ImageView)thisView.findViewById(R.id.compassImageRect);
	  RelativeLayout.LayoutParams ipRect = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	  ipRect.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  
	  // Same scheme for the rectangle image: above xhigh 40, xhigh 25, every other density 1.
	  margin=0;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH)
		  margin=40;
	  else
		  margin=1;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH)
		  margin=25;
	  if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH)
		  margin=1;
	  else if(getActivity().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		  margin=1;
	  ipRect.topMargin = (int)(margin*getActivity().getResources().getDisplayMetrics().density);
	  compassImageRect.setLayoutParams(ipRect);
	  
	  Typeface mediumFT = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.FONT_MEDIUM));
	  TextView compassDialogText = (TextView)thisView.findViewById(R.id.compass_dialog_text);
	  if (mediumFT != null) {
		  compassDialogText.setTypeface(mediumFT);
	  }
	 
	  return (thisView);
  }

  @Override
  public void onResume() {
    super.onResume();
    
    // Reset first, so a missing arguments bundle means the fragment is treated as opened from the
    // utilities screen.
    calledFromCalculs = false;
    
    Bundle args = getArguments();
    if (args != null) {
    	calledFromCalculs = args.getBoolean(Installation.KEY_CALLED_FROM_CALCULS);
    }
    
    // Target azimuth in degrees comes from the active installation's selected emplacement. With
    // none, an alert is shown and azimut keeps whatever value it held, which is null on a fresh
    // instance.
    Emplacement empl = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().getSelectedEmplacement();
    if (empl != null) {
    	azimut = (float) (empl.getAzimuth());
    } else {
    	Util.showAlertDialog(getActivity(), "There is no emplacement to get azimut");
    }
    // Fixed distance handed to the CompassView on every update.
    currentDistance = 500;
    
    // Draws once with the current azimuthPitchRoll, so the view is filled before the first sensor
    // event arrives.
    updateOrientation();
    TextView txtDegrees = (TextView)thisView.findViewById(R.id.degreesTxt);
    // The target is shown with two decimals, e.g. 183.456 becomes " 183.46" followed by the degree
    // symbol.
    txtDegrees.setText(String.format(" %.2f", azimut)+getActivity().getString(R.string.degrees_symbol));
    
 	Button backBtn = (Button)getActivity().findViewById(R.id.backBtn);
 	// From utilities, German gets the wide back button with 12 sp text. From calculations, every
 	// language except French gets the wide button with 13 sp text. onStop puts the normal
 	// background back.
 	if (!calledFromCalculs) {
 		if (AppPreferenceManager.getInstance(getActivity().getApplication()).getAppLanguage().compareTo("de") == 0) {
   			backBtn.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.top_bar_big_back_btn));
   			backBtn.setTextSize(12);
   		} 
	  	backBtn.setText(getString(R.string.utilities_fragment_title));
	  	TextView txtView = (TextView)getActivity().findViewById(R.id.viewTxt);
	  	txtView.setTextSize(15);
 	} else {
 		if (AppPreferenceManager.getInstance(getActivity().getApplication()).getAppLanguage().compareTo("fr") != 0) {
   			backBtn.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.top_bar_big_back_btn));
   			backBtn.setTextSize(13);
   		}
   		backBtn.setText(getString(R.string.calculs_back_button));
   		TextView txtView = (TextView)getActivity().findViewById(R.id.viewTxt);
   		txtView.setText(getResources().getString(R.string.compass_fragment_title));
   	}
 	
    // Back returns to the screen this one was opened from, reading calledFromCalculs at click
    // time.
    backBtn.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			if (calledFromCalculs) {
  				mCallback.onBack(NavigationItem.CAULCULUS);  				
  			} else {
  				mCallback.onBack(NavigationItem.UTILS);
  			}
  		}
  	});
    
    // Tapping the dialog image hides the whole overlay layout with GONE, so it takes no space
    // until shown again.
    ImageView compassDialog = (ImageView)getActivity().findViewById(R.id.compass_dialog_image);
    compassDialog.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			getActivity().findViewById(R.id.layout_compass_dialog).setVisibility(View.GONE);
  		}
  	});
    
    // The magnetometer is registered only here, so fresh magnetic data feeds the azimuth only
    // while the fragment is resumed. All three sensors use UI rate.
    sensorManager.registerListener(fSensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    sensorManager.registerListener(fSensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    sensorManager.registerListener(fSensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    
    // Position for the declination calculation starts from the installation's stored user
    // coordinates.
    latitude = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().getUserLatitude();
    longitude = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().getUserLongitude();
    altitude = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation().getUserAltitude();
  }

  @Override
  public void onStop() {
	  super.onStop();
	  // Undoes onResume's changes to the shared back button background and title size, so the next
	  // screen starts from the default look.
	  Button backBtn = (Button)getActivity().findViewById(R.id.backBtn);
	  backBtn.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.back_btn_bg));
	  TextView txtView = (TextView)getActivity().findViewById(R.id.viewTxt);
	  txtView.setTextSize(16);
  }
  
  @Override
  public void onPause() {
	    super.onPause();
	    // Removes this listener from every sensor registered in onCreateView and onResume.
	    sensorManager.unregisterListener(fSensorEventListener);
  }
  
  /** Low-pass filter: moves each output value towards its input by the factor alpha. */
  protected float[] lowPass( float[] input, float[] output, float alpha ) {
	    // With no previous output, the input array itself is returned rather than a copy. Example
	    // with alpha 0.1: output 10 and input 20 gives 10 + (20 - 10) * 0.1 = 11.
	    if ( output == null ) return input;
	    for (int i = 0; i < input.length; i++) {
	        output[i] += (input[i] - output[i]) * alpha;
	    }
	    return output;
	}

  /**
   * Copies each fix into the static position fields; the provider callbacks do nothing.
   */
  LocationListener fLocationListener = new LocationListener() {

	    @Override
	    public void onLocationChanged(Location location) {
	    	latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            speed = location.getSpeed();
            precision = location.getAccuracy();
            lastGpsOnDay = new Date(location.getTime());
	    }
	    
	    @Override
	    public void onProviderDisabled(String provider) {}
	    
	    @Override
	    public void onProviderEnabled(String provider) {}
	    
	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
  };
  
  /**
   * One listener handles all sensor types. Orientation events smooth nothing but still pass the
   * timestamp check and trigger a recalculation.
   */
  final SensorEventListener fSensorEventListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent event) {


    	if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            MValues = lowPass(event.values, MValues, 0.1f);
        }
    	if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            AValues = lowPass(event.values,AValues, 0.1f);
        }
    	// Event timestamps are in nanoseconds, so 50,000,000 limits recalculation to once per 50
    	// ms. timeStamp starts at 0, so the first event always recalculates.
    	if((event.timestamp - timeStamp) > 50000000) {
        	calculateOrientation();
        	
        	updateOrientation();
        	timeStamp = event.timestamp;
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  };


  private SensorManager sensorManager;

  long timeStamp;
  /**
   * Five-sample moving average over fCompassValues: it shifts out the oldest value, appends the
   * new one and averages all five. The buffer starts at zero, so a first call with 100 returns 20.
   */
  public float AverageValue(float value) {
      fCompassValues[0] = fCompassValues[1];
      fCompassValues[1] = fCompassValues[2];
      fCompassValues[2] = fCompassValues[3];
      fCompassValues[3] = fCompassValues[4];
      fCompassValues[4] = value;
      return (fCompassValues[0] + fCompassValues[1] + fCompassValues[2] + fCompassValues[3]
              + fCompassValues[4]) / 5.0f;
  }
  
  float[] azimuthPitchRoll = new float[3];
  private float[] fCompassValues = new float[5];
  /**
   * Produces azimuth in degrees east of true north, pitch in degrees, and roll negated but left in
   * radians. Each call builds a new array.
   */
  private void calculateOrientation() {
          float[] values = new float[3];
          if(AValues != null && MValues != null){
        	  float[] R = new float[9];
        	  // getRotationMatrix returns false when the readings cannot give a matrix. values
        	  // then stays at zero, so the azimuth becomes just the declination.
        	  if (SensorManager.getRotationMatrix(R, new float[9], AValues, MValues)) {
        		  SensorManager.getOrientation(R, values);
        		  SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, R);
        	  }
 
        	  // Declination at the user's position and the current time turns the magnetic heading
        	  // into a true one. Example: a magnetic 100 degrees with a declination of 2 gives
        	  // 102.
        	  GeomagneticField geomagneticField = new GeomagneticField(
                  (float) latitude, (float) longitude,
                  (float) altitude, System.currentTimeMillis());
              values[0] = (float)Math.toDegrees(values[0]);
              values[0] += geomagneticField.getDeclination();
              values[1] = (float)Math.toDegrees(values[1]);
              values[2] = -values[2];
          }
          // Replaces the array reference, so the updateOrientation call that follows reads the new
          // values.
          azimuthPitchRoll = values;
  }
  /** Change l'image de la boussole en fonction des données reçues par le phone.*/
  private void updateOrientation() {
	if(compassView != null){  
	      compassView.setCurrentDistance(currentDistance);
		  // getOrientation gives azimuth in -180..180, so negatives are shifted: -30 becomes 330.
		  float azm = azimuthPitchRoll[0] < 0 ? azimuthPitchRoll[0]+360 : azimuthPitchRoll[0];
	      // Vibrates for 500 ms on each update, at most every 50 ms, while the rounded heading
	      // equals the rounded target. For example, 179.6 and 180.4 both round to 180 and match.
	      if(azimut != null && Math.round(azm) == Math.round(azimut))
	      {
			  Vib.vibrate(500);

	      }
		 
		  float azimuthFixed = azimuthPitchRoll[0];
		  if (azimuthPitchRoll[0] < 0) {
			  azimuthFixed = azimuthPitchRoll[0]+360;
		  }

		  // This local String shadows the azimut field, so from here on azimut is the
		  // compass-point label, not the target.
		  String azimut = "N";
		  // Eight 45-degree sectors with inclusive upper bounds. Values of 337 and up, or 22 and
		  // below, are N, so 22 is N, 22.5 is NE, 330 is NW and 337 is N.
		  if (!(azimuthFixed >= 337 || (azimuthFixed <= 22))) {
			  if (azimuthFixed > 22 && azimuthFixed <= (67)) {
                  azimut = "NE";
              } else if (azimuthFixed > 67 && azimuthFixed <= (112)) {
            	  azimut = "E";
              } else if (azimuthFixed > 112 && azimuthFixed <= (157)) {
            	  azimut = "SE";
              } else if (azimuthFixed > 157 && azimuthFixed <= (202)) {
            	  azimut = "S";
              } else if (azimuthFixed > 202 && azimuthFixed <= (247)) {
            	  azimut = "SW";
              } else if (azimuthFixed > 247 && azimuthFixed <= (292)) {
            	  azimut = "W";
              } else if (azimuthFixed > 292 && azimuthFixed <= (337)) {
            	  azimut = "NW";
              }
		  }
		  // A heading of 330.126 shows as "330.13", the degree symbol, then " NW".
		  targetText.setText(String
                  .format("%.2f", azimuthFixed)+getActivity().getString(R.string.degrees_symbol) + " " + azimut);
		  // The view gets the raw azimuth, which may be negative, not the shifted one.
		  compassView.setAzimuth(azimuthPitchRoll[0]);
		  compassView.setPitch(azimuthPitchRoll[1]);
		  compassView.setRoll(azimuthPitchRoll[2]);
	}
    compassView.invalidate();
  }
}
