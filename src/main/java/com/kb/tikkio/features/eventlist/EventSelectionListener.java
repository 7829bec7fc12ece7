/*
 * Callbacks that the event list's host context receives, including the tapped event.
 */
package com.kb.tikkio.features.eventlist;

public interface EventSelectionListener {
    void onEventSelected(EventObject event);

    void onSearchChanged(String eventId);
}
