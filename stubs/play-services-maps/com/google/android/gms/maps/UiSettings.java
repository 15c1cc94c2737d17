/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.maps;

/**
 * The map's UI settings. The stand-in draws no zoom controls; it only keeps the setting.
 */
public final class UiSettings {
    private boolean fZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        fZoomControlsEnabled = enabled;
    }
}
