// Stand-in for the Facebook SDK (sign-in service): SDK start-up.
package com.facebook;

import android.content.Context;

/**
 * SDK entry point. The stand-in needs no set-up.
 */
public final class FacebookSdk {
    /**
     * Does nothing here; the real SDK reads the app's settings and sets itself up.
     */
    public static void sdkInitialize(Context context) {
    }
}
