/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps;

/**
 * Receives the map of a MapView once it is ready (see MapView.getMapAsync).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
