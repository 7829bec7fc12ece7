/*
 * Callback that asks its implementer to fetch an event by integer id.
 */
package com.kb.tikkio.features.paging;

public interface SearchNavigator {
    void fetchEventById(int id);
}
