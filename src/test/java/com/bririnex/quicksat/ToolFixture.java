package com.bririnex.quicksat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bririnex.quicksat.entity.Antenna;
import com.bririnex.quicksat.entity.Emplacement;
import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.utils.AppPreferenceManager;
import com.bririnex.quicksat.utils.CahorsEmplacementCalc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For the tool tests: the wizard as the steps before the results leave it (antenna, position,
 * satellites with their azimuth and elevation, emplacement), and the phone's sensors.
 */
class ToolFixture {

    /** Cahors. */
    static final double LAT = 44.45, LON = 1.44;

    private static long time = 1000000000L;

    /**
     * Starts the wizard with the antenna the home screen selected, then fills in what the location
     * and satellite steps store.
     */
    static WizardActivity wizard(Antenna antenna, Satellite... satellites) throws Exception {
        TestSupport.resetApp();
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        Installation installation = AppPreferenceManager.getInstance(app).getActiveInstallation();
        installation.setSelectedAnntena(antenna);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        installation.setUserLatitude(LAT);
        installation.setUserLongitude(LON);
        installation.setUserCountryCode("FR");
        for (Satellite satellite : satellites) {
            Emplacement pointing = CahorsEmplacementCalc.calcEmplacementDataForMode(installation, satellite.getLongitude(), new StringBuilder());
            satellite.setAzimuth((float) pointing.getAzimuth());
            satellite.setElevation((float) pointing.getElevation());
        }
        installation.setSelectedSatellites(Arrays.asList(satellites));
        installation.setSelectedEmplacement(CahorsEmplacementCalc.calcEmplacementDataForMode(installation, new StringBuilder()));
        return wizard;
    }

    /** A model of the home screen's lists, mono-focus or multi-focus. */
    static Antenna antenna(String model) {
        AppPreferenceManager preferences = AppPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        List<Antenna> antennas = new ArrayList<Antenna>(preferences.getDefaultMonoAntenaList());
        antennas.addAll(preferences.getDefaultMultiAntenaList());
        for (Antenna antenna : antennas) {
            if (antenna.getTitle().endsWith(model)) {
                return antenna;
            }
        }
        throw new IllegalArgumentException(model);
    }

    static Satellite satellite(String title, double longitude) {
        Satellite satellite = new Satellite();
        satellite.setTitle(title);
        satellite.setLongitude(longitude);
        return satellite;
    }

    static Fragment shown(WizardActivity wizard) {
        shadowOf(Looper.getMainLooper()).idle();
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A tool opened by its button in the results, as CalculsFragment's buttons do. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fromResults(WizardActivity wizard, NavigationItem tool) {
        wizard.onNext(NavigationItem.CAULCULUS, null);
        shown(wizard);
        wizard.onNext(tool, NavigationItem.CAULCULUS);
        return (T) shown(wizard);
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static float declination() {
        return new GeomagneticField((float) LAT, (float) LON, 0f, System.currentTimeMillis()).getDeclination();
    }

    /** One sensor event, 150 ms after the previous one. */
    static void send(int type, float... values) {
        time += 150000000L;
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(type)).setValues(values).setTimestamp(time).build());
    }

    /** One reading of the magnetometer, then of the accelerometer: {accelerometer, field}. */
    static void read(float[][] sensors) {
        send(Sensor.TYPE_MAGNETIC_FIELD, sensors[1]);
        send(Sensor.TYPE_ACCELEROMETER, sensors[0]);
    }

    /** The phone held still long enough for the app's low-pass filters to settle. */
    static void hold(float[][] sensors) {
        for (int i = 0; i < 150; i++) {
            read(sensors);
        }
        // The vibrator's pulses from the way there end: only the last reading counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        read(sensors);
    }

    static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Gravity and the earth's field as the phone feels them when its camera (its -Z axis) looks
     * towards the magnetic heading, raised by the elevation, the phone upright: {accelerometer,
     * magnetic field}. Flat on its back, elevation -90, the heading is that of its top.
     */
    static float[][] aim(double heading, double elevation) {
        double a = Math.toRadians(heading), e = Math.toRadians(elevation);
        double[] up = {0, Math.cos(e), -Math.sin(e)};
        double[] north = {-Math.sin(a), -Math.cos(a) * Math.sin(e), -Math.cos(a) * Math.cos(e)};
        float[] gravity = new float[3], field = new float[3];
        for (int i = 0; i < 3; i++) {
            gravity[i] = (float) (9.81 * up[i]);
            field[i] = (float) (20 * north[i] - 40 * up[i]);
        }
        return new float[][] {gravity, field};
    }

    /** The phone screen up, facing north, its top raised by the angle. */
    static float[][] tilt(double angle) {
        return aim(0, angle - 90);
    }
}
