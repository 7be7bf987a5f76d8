package org.dallarex.signaltracker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
