// Stand-in for Bugsnag (crash-report service): reports go to the log.
package com.bugsnag.android;

import android.util.Log;

/**
 * Crash reporting.
 */
public final class Bugsnag {
    public static void notify(Throwable exception) {
        // Only logs; the real client sends a report to the service.
        Log.e("Bugsnag", "notify", exception);
    }
}
