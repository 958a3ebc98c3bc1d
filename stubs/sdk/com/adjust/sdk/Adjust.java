/*
 * Stand-in for the Adjust Android SDK 4.x (ad attribution), which can't be had here and would
 * report sessions and events to Adjust's servers. It sends nothing: it keeps the config it was
 * started with, whether the app is in the foreground (onResume/onPause), and the events tracked
 * since that start, for its caller to read.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {

    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<AdjustEvent> events = new ArrayList<>();

    private Adjust() {
    }

    /** Starts the SDK with this config; the events of an earlier start are dropped. */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        resumed = false;
        events.clear();
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    public static synchronized boolean isResumed() {
        return resumed;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(events);
    }
}
