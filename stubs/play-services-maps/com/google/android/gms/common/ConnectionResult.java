/*
 * Stand-in for Google Play services maps (com.google.android.gms), which is not served from a
 * public Maven repository and needs Google Play services on the device. Written for this app:
 * it holds only the members the app calls, plus what the stand-in itself needs.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Play services checks; the app only compares against SUCCESS.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
