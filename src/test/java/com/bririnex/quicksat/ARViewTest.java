/*
 * Drives the AR check under Robolectric. It gives the camera view angles and reaches
 * ARViewFragment through the precautions' verify button with three satellites selected. It then
 * fires the surface callback, points the simulated phone and reads back by reflection what the
 * fragment handed to POIsView. It ends by going back and checking that the sensors and the camera
 * are let go.
 */
package com.bririnex.quicksat;

import static com.bririnex.quicksat.ToolFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririnex.quicksat.entity.Installation;
import com.bririnex.quicksat.entity.Satellite;
import com.bririnex.quicksat.fragments.ARViewFragment;
import com.bririnex.quicksat.fragments.BaseFragment.NavigationItem;
import com.bririnex.quicksat.fragments.PrecautionsFragment;
import com.bririnex.quicksat.views.POIsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

    /**
     * These are the angles the camera parameters report; they replace the fragment's 60° and 45°
     * defaults in every expected offset below.
     */
    private static final float H_FOV = 62.2f, V_FOV = 48.8f;

    private POIsView pois;

    private <T> T poi(String field) {
        return ReflectionHelpers.getField(pois, field);
    }

    /** Where POIsView is told to put each satellite when the camera looks at azimuth, elevation. */
    private void assertPlaced(List<Satellite> satellites, double azimuth, double elevation) {
        List<Float> x = poi("fXDistance"), y = poi("fYDistance");
        for (int i = 0; i < satellites.size(); i++) {
            // This is the same wrap as ARViewFragment.wrap180, reached by shifting into a positive
            // range: satellite 150° and camera 350° give ((-200 % 360) + 540) % 360 - 180 = 160.
            double offset = ((satellites.get(i).getAzimuth() - azimuth) % 360 + 540) % 360 - 180;
            assertEquals(offset + H_FOV / 2, x.get(i), 0.05);
            assertEquals(elevation - satellites.get(i).getElevation() + V_FOV / 2, y.get(i), 0.05);
        }
        assertEquals(azimuth, (Float) poi("fAzimuth"), 0.05);
        assertTrue(pois.isExecuteOnDraw());
    }

    private void look(double azimuth, double elevation) {
        // declination() is subtracted before aiming because the fragment adds it back, so the
        // camera azimuth it computes equals the requested one.
        hold(aim(azimuth - declination(), elevation));
    }

    @Test
    public void markersArrowAndSightOverPreview() throws Exception {
        // The phone's back camera reports its view angles (ShadowCamera keeps parameters per camera).
        Camera device = Camera.open();
        device.getParameters().set("horizontal-view-angle", String.valueOf(H_FOV));
        device.getParameters().set("vertical-view-angle", String.valueOf(V_FOV));
        device.release();

        Satellite west = satellite("Eutelsat 5 West B", -5), hotBird = satellite("Hot Bird", 13), astra = satellite("Astra 1", 19.2);
        WizardActivity wizard = wizard(antenna("Bigbisat"), west, hotBird, astra);
        // The service names the satellite the dish points at.
        Installation.getInstance().getSelectedEmplacement().setSatPointage(satellite("Hot Bird", 13));
        wizard.onNext(NavigationItem.PRECAUTION, null);
        shown(wizard).getView().findViewById(R.id.verifyBtn).performClick();
        ARViewFragment arView = (ARViewFragment) shown(wizard);
        pois = (POIsView) arView.getView().findViewById(R.id.poisView);

        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(arView, "fCamera"));
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) arView.getView().findViewById(R.id.arviewSurface)).getFakeSurfaceHolder();
        // The fake holder's callbacks are fired by hand; the fragment's surfaceCreated then starts
        // the preview on the camera opened in onResume.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        assertTrue(camera.isPreviewing());
        assertSame(surface, camera.getPreviewDisplay());

        // Looking north-north-west, 10° up: S0 lies behind, the arrow shows the way.
        List<Satellite> shownOrder = Arrays.asList(hotBird, west, astra);
        look(350, 10);
        assertEquals(Arrays.asList("Hot Bird", "Eutelsat 5 West B", "Astra 1"), poi("fNames"));
        assertPlaced(shownOrder, 350, 10);
        assertEquals(hotBird.getAzimuth(), (Float) poi("f0SatelliteAzimuth"), 0.001);
        assertFalse((Boolean) poi("fS0Detected"));

        // Looking straight at S0 puts it zero pixels from the centre, inside the sight box.
        look(hotBird.getAzimuth(), hotBird.getElevation());
        assertPlaced(shownOrder, hotBird.getAzimuth(), hotBird.getElevation());
        assertTrue((Boolean) poi("fS0Detected"));

        // Going back pauses the fragment, which unregisters its sensor listener and releases the
        // camera.
        wizard.findViewById(R.id.backBtn).performClick();
        assertTrue(shown(wizard) instanceof PrecautionsFragment);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(camera.isReleased());
    }
}
