// Stand-in for Google Analytics (analytics service): makes trackers whose hits go to the log.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Analytics entry point, one per process.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
