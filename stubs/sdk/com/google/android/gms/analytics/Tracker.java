// Stand-in for Google Analytics (analytics service): writes each hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends hits for one tracking id, each tagged with the current screen name.
 */
public class Tracker {
    private static final String TAG = "Analytics";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        // Only writes the hit to the log; the real tracker dispatches it to Google Analytics.
        Log.i(TAG, trackingId + " screen=" + screenName + " " + params);
    }

    public void enableExceptionReporting(boolean enable) {
        Log.i(TAG, trackingId + " exception reporting " + enable);
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        Log.i(TAG, trackingId + " advertising id collection " + enable);
    }
}
