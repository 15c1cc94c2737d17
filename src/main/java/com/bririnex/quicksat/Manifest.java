/*
 * Holds the app's custom maps receive permission name as a constant for code that looks it up.
 */
package com.bririnex.quicksat;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.bririnex.quicksat.permission.MAPS_RECEIVE";
    }
}
