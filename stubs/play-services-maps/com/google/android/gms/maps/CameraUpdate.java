/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera change made by CameraUpdateFactory: a new zoom and, unless fTarget is null, a new
 * target. GoogleMap applies it to its current camera position.
 */
public final class CameraUpdate {
    /** Zoom levels the stand-in accepts, as Google's map does. */
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng fTarget;
    private final float fZoom;

    CameraUpdate(LatLng target, float zoom) {
        fTarget = target;
        fZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        LatLng target = fTarget != null ? fTarget : current.target;
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fZoom)));
    }
}
