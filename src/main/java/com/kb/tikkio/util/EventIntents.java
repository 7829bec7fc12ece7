/*
 * Builds a plain-text send intent for an event, with the name as subject and the name and ticket
 * link on two lines as body. It returns the intent wrapped in a system chooser titled with the
 * name.
 */
package com.kb.tikkio.util;

import android.content.Intent;

import com.kb.tikkio.features.eventlist.EventObject;

/**
 * Intents for handing an event to other apps.
 */
public class EventIntents {
    /**
     * Create a chooser that shares the event's name and ticket link as plain text.
     *
     * @param event event to share
     * @return chooser intent
     */
    public static Intent createShareIntent(EventObject event) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, event.getName());
        intent.putExtra(Intent.EXTRA_TEXT, event.getName() + "\n" + event.getTicketUrl());
        return Intent.createChooser(intent, event.getName());
    }
}
