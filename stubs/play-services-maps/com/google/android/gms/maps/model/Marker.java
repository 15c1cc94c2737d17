/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map, made by GoogleMap.addMarker. It sits in its map's list of markers until
 * remove(); each change runs the map's redraw.
 */
public final class Marker {
    private final List<Marker> fMarkers;
    private final Runnable fRedraw;
    private LatLng fPosition;
    private final String fTitle;
    private String fSnippet;
    private boolean fVisible = true;
    private boolean fInfoWindowShown;

    /**
     * @param markers the map's list of markers, which remove() takes this marker out of
     * @param redraw  run after each change of the marker
     */
    public Marker(MarkerOptions options, List<Marker> markers, Runnable redraw) {
        fPosition = options.getPosition();
        fTitle = options.getTitle();
        fMarkers = markers;
        fRedraw = redraw;
    }

    public void remove() {
        fMarkers.remove(this);
        fRedraw.run();
    }

    public void setVisible(boolean visible) {
        fVisible = visible;
        fRedraw.run();
    }

    public boolean isVisible() {
        return fVisible;
    }

    public void setPosition(LatLng latLng) {
        fPosition = latLng;
        fRedraw.run();
    }

    public LatLng getPosition() {
        return fPosition;
    }

    public void setSnippet(String snippet) {
        fSnippet = snippet;
        fRedraw.run();
    }

    public String getSnippet() {
        return fSnippet;
    }

    public String getTitle() {
        return fTitle;
    }

    /** The map then draws this marker's title and snippet beside it. */
    public void showInfoWindow() {
        fInfoWindowShown = true;
        fRedraw.run();
    }

    public boolean isInfoWindowShown() {
        return fInfoWindowShown;
    }
}
