package com.kb.tikkio.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.kb.tikkio.app.ContextHolder;

/**
 * Methods for fetching dimensions.
 */
public class DimenUtils {
    /**
     * Convert density pixels to pixels.
     *
     * @param dp density pixels
     * @return pixels
     */
    public static int dpToPx(int dp) {
        // Uses the system display metrics, not the app's resources. The cast truncates: 3 dp at
        // density 1.5 gives 4.5, returned as 4.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Convert density pixels to pixels.
     *
     * @param dp density pixels
     * @return pixels
     */
    public static float dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    /**
     * Fetch the dimension for status bar height.
     *
     * @return height of status bar
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform has no such dimen, which leaves the height at
        // 0.
        int resourceId = ContextHolder.getInstance().getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = ContextHolder.getInstance().getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Fetch the application's theme.
     *
     * @return theme resource id
     */
    public static int getThemeId() {
        return ContextHolder.getInstance().getContext().getApplicationInfo().theme;
    }

    /**
     * Fetch the usable window height.
     *
     * @param display display used when calculating dimension
     * @return usable height
     */
    public static int getUsableHeight(Display display) {
        Point size = new Point();
        display.getSize(size);
        int statusBarHeight = getStatusBarHeight();
        // Example: a display height of 1920 with a 72 px status bar gives 1848.
        return size.y - statusBarHeight;
    }
}
