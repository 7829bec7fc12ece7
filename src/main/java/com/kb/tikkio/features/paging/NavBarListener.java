/*
 * Callback for asking an implementer to show or hide its navigation bar.
 */
package com.kb.tikkio.features.paging;

public interface NavBarListener {
    void setNavBarVisible(boolean visible);
}
