package com.kb.tikkio.features.paging;

public interface WalletNavigator {
    /**
     * Called with a market id and a store id when a store is requested.
     */
    void onStoreRequested(String marketid, String storeid);
}
