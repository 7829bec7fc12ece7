package com.kb.tikkio.util;

import com.kb.tikkio.app.ContextHolder;

/**
 * Methods for working with strings.
 */
public class Strings {
    /**
     * Fetch a string representation of a resource id.
     *
     * @param id resource id
     * @return string representation
     */
    public static String getString(int id) {
        // Throws Resources.NotFoundException when the id has no string resource.
        return ContextHolder.getInstance().getContext().getString(id);
    }
}
