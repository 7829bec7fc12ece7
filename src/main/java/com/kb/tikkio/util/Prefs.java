package com.kb.tikkio.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.kb.tikkio.app.ContextHolder;

import java.util.Map;

/**
 * Methods for working with shared preferences.
 */
public class Prefs {

    /**
     * Print a log of all shared prefs keys.
     */
    public static void logAll() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        Map<String, ?> allEntries = prefs.getAll();
        // Only keys are logged, not values.
        Log.v("preferences", allEntries.keySet().toString());
    }

    /**
     * Save a string to shared preferences with the given key.
     *
     * @param key   key of value
     * @param value string value
     */
    public static void putString(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes to disk synchronously on the calling thread; its boolean result is
        // ignored.
        editor.commit();
    }

    /**
     * Remove a key/value from shared preferences.
     *
     * @param key key
     */
    public static void remove(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Check if a given value exists.
     *
     * @param key key
     * @return flag indicating if value exists
     */
    public static Boolean hasValue(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        // Returns true for a stored empty string, while getStringOrNull returns null for it. A
        // non-string value under this key makes getString throw ClassCastException.
        return prefs.contains(key)
                && prefs.getString(key, null) != null;
    }

    /**
     * Get a string from shared preferences.
     *
     * @param key          key of value
     * @param defaultValue default value
     * @return saved string or default value
     */
    public static String getStringOrDefault(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        // An empty stored string counts as missing and yields defaultValue.
        String result = prefs.getString(key, "");
        return !TextUtils.isEmpty(result) ? result : defaultValue;
    }

    /**
     * Get a string from shared preferences or null.
     *
     * @param key key of value
     * @return saved value or null
     */
    public static String getStringOrNull(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        // Empty strings come back as null, so callers cannot tell an empty value from an absent
        // one.
        String result = prefs.getString(key, "");
        return TextUtils.isEmpty(result) ? null : result;
    }
}
