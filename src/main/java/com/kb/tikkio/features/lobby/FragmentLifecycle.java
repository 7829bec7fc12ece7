package com.kb.tikkio.features.lobby;

/**
 * Lobby pager pages: told when they are shown and when they are left.
 */
public interface FragmentLifecycle {
    /**
     * The page has become the selected one.
     */
    void refresh();

    /**
     * The page is no longer the selected one.
     */
    void onHide();
}
