package com.kb.tikkio.features.paging;

public interface WalletNavigator {
    /**
     * Called with an event id and an event title when a store is requested.
     */
    void onStoreRequested(String eventId, String eventTitle);
}
