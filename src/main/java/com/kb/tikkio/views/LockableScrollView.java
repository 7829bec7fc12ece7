/*
 * One flag gates both touch entry points. When it is off, the view never intercepts a gesture from
 * its children and never consumes one itself, so touches reach the children while code can still
 * scroll it.
 */
package com.kb.tikkio.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Scroll view whose user scrolling can be switched off. smoothScrollTo still moves it, and while
 * locked its children still get their touches.
 */
public class LockableScrollView extends NestedScrollView {
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Allow or block scrolling by touch. Enabled by default.
     *
     * @param enabled true to let the user scroll
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && means the base handler is not called at all while locked, so no drag or fling
        // starts.
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }
}
