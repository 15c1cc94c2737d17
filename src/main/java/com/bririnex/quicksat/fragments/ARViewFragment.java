/*
 * Shows the back camera's preview under a POIsView and keeps telling that view where each selected
 * satellite lies in the camera's field. onCreateView copies the installation's selected satellites
 * and moves the emplacement's pointing satellite to the front. onResume opens the camera, reads
 * its view angles and registers the accelerometer and magnetometer; onPause unregisters them and
 * releases the camera. Each sensor sample is low-pass filtered, and at most every 50 ms updatePOIs
 * turns the samples into the camera's true azimuth and elevation, per-satellite offsets and the
 * S0-in-sight flag.
 */
package com.bririnex.quicksat.fragments;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.quicksat.R;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.DebugLog;
import com.bririnex.quicksat.views.POIsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Augmented-reality check: the camera preview with a marker on each selected satellite, an arrow
 * towards S0 and the sight once S0 stands at the centre.
 */
public class ARViewFragment extends BaseFragment implements SurfaceHolder.Callback {

	private View thisView;
	private POIsView fPOIsView;
	private SurfaceHolder fSurfaceHolder;
	private Camera fCamera;
	private SensorManager fSensorManager;
	/** View angles of the camera, in degrees. */
	private float fHorizontalViewAngle = 60;
	/**
	 * These defaults stay in use until onResume reads the real angles from the camera parameters,
	 * and they are kept if that read fails.
	 */
	private float fVerticalViewAngle = 45;
	/** Smoothed accelerometer and magnetometer samples, as CompassFragment keeps them. */
	private float[] fAValues = new float[3];
	private float[] fMValues = new float[3];
	private long fTimeStamp;
	/** Satellites shown, S0 first. */
	private List<Satellite> fSatellites;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.arview, container, false);
		fPOIsView = (POIsView) thisView.findViewById(R.id.poisView);
		fPOIsView.setParentInstance(this);
		fSurfaceHolder = ((SurfaceView) thisView.findViewById(R.id.arviewSurface)).getHolder();
		fSurfaceHolder.addCallback(this);
		fSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

		thisView.findViewById(R.id.arview_dialog_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				thisView.findViewById(R.id.layout_arview_dialog).setVisibility(View.GONE);
			}
		});

		// S0 is the emplacement's pointing satellite when the selection holds it.
		Installation installation = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
		// This is a new list, so moving S0 to the front leaves the installation's own order
		// unchanged.
		fSatellites = new ArrayList<Satellite>();
		if (installation.getSelectedSatellites() != null) {
			fSatellites.addAll(installation.getSelectedSatellites());
		}
		Emplacement emplacement = installation.getSelectedEmplacement();
		if (emplacement != null && emplacement.getSatPointage() != null) {
			for (int i = 0; i < fSatellites.size(); i++) {
				// Satellites are matched by title, not by object, so a separately built satellite
				// with the same title still counts. With [A, B, C] and B as the pointing
				// satellite, the list becomes [B, A, C], the others keeping their order; only the
				// first match moves.
				if (fSatellites.get(i).getTitle().equals(emplacement.getSatPointage().getTitle())) {
					fSatellites.add(0, fSatellites.remove(i));
					break;
				}
			}
		}
		return thisView;
	}

	@Override
	public void onStart() {
		super.onStart();
		TextView txtView = (TextView) getActivity().findViewById(R.id.viewTxt);
		txtView.setText(getString(R.string.arview_fragment_title));

		getActivity().findViewById(R.id.nextBtn).setVisibility(View.INVISIBLE);

		Button backBtn = (Button) getActivity().findViewById(R.id.backBtn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText(getString(R.string.back_txt));
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back to the precautions, which stacked this screen.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			fCamera = Camera.open();
			// When the surface already exists, surfaceCreated does not come again, so the preview
			// is started here. On a first start the surface is not ready yet, and surfaceCreated
			// starts the preview once the camera is open.
			if (fSurfaceHolder.getSurface() != null && fSurfaceHolder.getSurface().isValid()) {
				startPreview();
			}
			// Any exception in this block is only logged: the view angles keep their previous
			// values and the sensors below still register.
			Camera.Parameters parameters = fCamera.getParameters();
			fHorizontalViewAngle = parameters.getHorizontalViewAngle();
			fVerticalViewAngle = parameters.getVerticalViewAngle();
		} catch (Exception e) {
			DebugLog.LOGE("Can not open the camera: " + e.getMessage());
		}
		fSensorManager.registerListener(fSensorEventListener, fSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		fSensorManager.registerListener(fSensorEventListener, fSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onPause() {
		super.onPause();
		fSensorManager.unregisterListener(fSensorEventListener);
		if (fCamera != null) {
			fCamera.stopPreview();
			fCamera.release();
			fCamera = null;
		}
	}

	private void startPreview() {
		try {
			fCamera.setPreviewDisplay(fSurfaceHolder);
			fCamera.startPreview();
		} catch (Exception e) {
			DebugLog.LOGE("Can not start the camera preview: " + e.getMessage());
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (fCamera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (fCamera != null) {
			fCamera.stopPreview();
		}
	}

	/** Low-pass filter, as CompassFragment's. */
	protected float[] lowPass(float[] input, float[] output, float alpha) {
		// Smooths in place: each value moves the fraction alpha towards the new sample. With alpha
		// 0.1, output 0 and input 10, it reads 1, then 1.9, then 2.71. Both arrays start at zero,
		// so the first readings lag.
		for (int i = 0; i < input.length; i++) {
			output[i] += (input[i] - output[i]) * alpha;
		}
		return output;
	}

	final SensorEventListener fSensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				fMValues = lowPass(event.values, fMValues, 0.1f);
			}
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				fAValues = lowPass(event.values, fAValues, 0.1f);
			}
			// At most every 50 ms.
			if ((event.timestamp - fTimeStamp) > 50000000) {
				// Event timestamps are in nanoseconds, so 50,000,000 is 50 ms. The check runs on
				// events from either sensor.
				updatePOIs();
				fTimeStamp = event.timestamp;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Works out where the camera looks and places the satellites in its view.
	 */
	private void updatePOIs() {
		float[] rotation = new float[9];
		float[] remapped = new float[9];
		float[] values = new float[3];
		// getRotationMatrix returns false, and the frame is skipped, when gravity is too weak to
		// fix the orientation, as with the zeroed arrays before enough samples arrive.
		if (!SensorManager.getRotationMatrix(rotation, null, fAValues, fMValues)) {
			return;
		}
		// The phone is held upright, the camera looking along its -Z axis.
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
		SensorManager.getOrientation(remapped, values);

		Installation installation = AppPreferenceManager.getInstance(getActivity().getApplication()).getActiveInstallation();
		// The declination at the user's stored position and the current time turns the magnetic
		// heading from getOrientation into a true azimuth.
		GeomagneticField geomagneticField = new GeomagneticField((float) installation.getUserLatitude(),
				(float) installation.getUserLongitude(), (float) installation.getUserAltitude(), System.currentTimeMillis());
		// Adding 360 before the modulo keeps the result in 0..360: a heading of -10° with a
		// declination of 2° gives (-8 + 360) % 360 = 352.
		float cameraAzimuth = ((float) Math.toDegrees(values[0]) + geomagneticField.getDeclination() + 360) % 360;
		float cameraElevation = -(float) Math.toDegrees(values[1]);

		// Degrees from the left and top edges of the view.
		List<Float> xDistance = new ArrayList<Float>();
		List<Float> yDistance = new ArrayList<Float>();
		List<String> names = new ArrayList<String>();
		for (Satellite satellite : fSatellites) {
			// The horizontal offset from the left edge is the wrapped difference plus half the
			// view angle, so a satellite dead ahead lands at the centre. With a 60° view, the
			// camera at 350° and the satellite at 150°, the difference -200 wraps to 160 and gives
			// 190, far outside 0..60.
			xDistance.add(wrap180(satellite.getAzimuth() - cameraAzimuth) + fHorizontalViewAngle / 2);
			// The vertical offset from the top edge grows as the satellite sits lower than the
			// camera's line. Camera at 10°, satellite at 30° and a 45° view give -20 + 22.5 = 2.5,
			// near the top.
			yDistance.add((cameraElevation - satellite.getElevation()) + fVerticalViewAngle / 2);
			names.add(satellite.getTitle());
		}

		int width = fPOIsView.getWidth();
		int height = fPOIsView.getHeight();
		boolean s0Detected = false;
		if (!fSatellites.isEmpty()) {
			// S0 is in the sight when its marker stands in the centre box POIsView marks.
			float density = getResources().getDisplayMetrics().density;
			// Degrees off centre become pixels: width 480, a 60° view and an x offset of 35 give
			// (35 - 30) × 480 / 60 = 40 px right of centre.
			float dx = (xDistance.get(0) - fHorizontalViewAngle / 2) * width / fHorizontalViewAngle;
			float dy = (yDistance.get(0) - fVerticalViewAngle / 2) * height / fVerticalViewAngle;
			// The box is 163 by 161 dp around the centre. At density 2, S0 counts as in sight
			// while |dx| < 163 px and |dy| < 161 px.
			s0Detected = Math.abs(dx) < density * 163 / 2 && Math.abs(dy) < density * 161 / 2;
			fPOIsView.setF0(fSatellites.get(0).getAzimuth());
		}
		fPOIsView.setScreenDimensions(width, height);
		fPOIsView.setAzimuth(cameraAzimuth);
		fPOIsView.setS0Detected(s0Detected);
		fPOIsView.setParameters(fVerticalViewAngle, fHorizontalViewAngle, xDistance, yDistance, names);
		fPOIsView.setExecuteOnDraw(true);
	}

	/** An angle in -180..180. */
	static float wrap180(float angle) {
		// Java's % keeps the dividend's sign, so one step folds the rest into range: 200 gives
		// -160, -200 gives 160, 540 gives 180 and -540 gives -180, both ends staying in range.
		angle = angle % 360;
		if (angle > 180) {
			return angle - 360;
		}
		if (angle < -180) {
			return angle + 360;
		}
		return angle;
	}
}
