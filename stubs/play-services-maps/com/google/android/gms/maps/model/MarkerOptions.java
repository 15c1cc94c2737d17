/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker makes a marker from.
 */
public final class MarkerOptions {
    private LatLng fPosition;
    private String fTitle;

    public MarkerOptions position(LatLng latLng) {
        fPosition = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        fTitle = title;
        return this;
    }

    LatLng getPosition() {
        return fPosition;
    }

    String getTitle() {
        return fTitle;
    }
}
