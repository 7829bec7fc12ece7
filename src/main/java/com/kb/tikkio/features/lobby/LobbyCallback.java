/*
 * Declares two callbacks, refreshWallet and onDataChanged, with no arguments.
 */
package com.kb.tikkio.features.lobby;

public interface LobbyCallback {
    void refreshWallet();
    void onDataChanged();
}
