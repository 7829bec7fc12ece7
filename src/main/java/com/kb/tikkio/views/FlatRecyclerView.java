/*
 * Wraps the vertical scroll test: direction -1 asks whether the list can move up, so the negation
 * is true at the top and also when the content needs no scrolling.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Recycler view that can tell whether it shows the top of its list.
 */
public class FlatRecyclerView extends RecyclerView {
    public FlatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tell whether the list shows its top, so it cannot scroll further up.
     *
     * @return true when scrolled to the top
     */
    public boolean isScrolledToTop() {
        return !canScrollVertically(-1);
    }
}
