/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of one MapView: its camera, its markers and its long-click listener. Every change
 * redraws the view. Camera animations are applied at once.
 */
public final class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView fView;
    // Markers may be added off the main thread while the view draws them.
    private final List<Marker> fMarkers = new CopyOnWriteArrayList<Marker>();
    private final UiSettings fUiSettings = new UiSettings();
    private CameraPosition fCamera = new CameraPosition(new LatLng(0, 0), 1f);
    private OnMapLongClickListener fLongClickListener;
    private final Runnable fRedraw = new Runnable() {
        @Override
        public void run() {
            fView.postInvalidate();
        }
    };

    GoogleMap(MapView view) {
        fView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, fMarkers, fRedraw);
        fMarkers.add(marker);
        fRedraw.run();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return fCamera;
    }

    public void moveCamera(CameraUpdate update) {
        fCamera = update.applyTo(fCamera);
        fRedraw.run();
    }

    /** Moves the camera at once, whatever durationMs, then tells the callback it finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        fLongClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return fUiSettings;
    }

    List<Marker> getMarkers() {
        return fMarkers;
    }

    OnMapLongClickListener getOnMapLongClickListener() {
        return fLongClickListener;
    }
}
