package com.kb.tikkio.app;

import android.content.Context;

/**
 * Context holding singleton class for tikkio
 *
 */
public class ContextHolder {
    private Context context;
    private static ContextHolder instance = null;

    /**
     * Get the singleton instance
     *
     * @return {@link ContextHolder}
     */
    public static ContextHolder getInstance() {
        // Unlocked fast path; creation goes through the synchronized method.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Create thread safe singleton instance
     *
     * @return {@link ContextHolder}
     */
    private synchronized static ContextHolder createInstance() {
        // Checked again under the class lock so that callers racing past the first check still
        // share one instance.
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }

    /**
     * Store application context to singleton instance
     *
     * @param context application context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Get applications context from singleton field
     *
     * @return stored context
     */
    public Context getContext() {
        // Null until setContext is called, which TikkioApplication does in onCreate.
        return context;
    }
}
