package com.kb.tikkio.util;

import android.graphics.Typeface;

import com.kb.tikkio.app.ContextHolder;

import java.util.Hashtable;

/**
 * Methods for common interaction with fonts.
 */
public class FontUtils {
    /**
     * Keyed by asset filename; entries are never evicted.
     */
    private static Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * Load a typeface from a given filename.
     * Caches the typeface so that it may be safely used repeatedly.
     *
     * @param filename asset filename
     * @return the loaded typeface or null if failed
     */
    public static Typeface loadTypeface(String filename) {
        Typeface typeface = cache.get(filename);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(ContextHolder.getInstance().getContext().getAssets(), filename);
            } catch (Exception e) {
                // Failures are not cached, so a missing asset is retried on every call.
                return null;
            }
            cache.put(filename, typeface);
        }
        return typeface;
    }
}
