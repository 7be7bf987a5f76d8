package org.dallarex.signaltracker;

/**
 * Wrapper class for Manifest entries
 */
public final class Manifest {
    /**
     * Permission name constants, nested as in Android's generated Manifest.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.example.mapdemo.permission.MAPS_RECEIVE";
    }
}
