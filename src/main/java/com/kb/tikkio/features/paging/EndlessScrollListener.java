/*
 * Calls onLoadMore when a RecyclerView is scrolled near the end of its items, and then waits for
 * the item count to grow before it can load again. It keeps the item count and the browse key from
 * preferences seen at the last load. When the count shrinks or the browse key changes, the page
 * counter resets so the new list starts paging again.
 */
package com.kb.tikkio.features.paging;

import static com.kb.tikkio.util.Strings.getString;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.kb.tikkio.R;
import com.kb.tikkio.util.Prefs;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * A load starts when the last visible position plus 15 passes the item count.
     */
    private int visibleThreshold = 15;
    private int currentPage = 0;
    private int previousTotal = 0;
    private String previousBrowseKey = "";
    /**
     * True while a page is awaited. It starts true, so the first scroll records the count and key
     * before any load is considered.
     */
    private boolean loading = true;
    private int startingPage = 0;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private String getBrowseKey() {
        String browseKey;

        // Search mode and an unset browse type each have a fixed key of their own, so entering
        // either counts as one key change.
        if (Prefs.hasValue(getString(R.string.prefs_selected_browse_type))) {
            browseKey = Prefs.getStringOrNull(getString(R.string.prefs_selected_browse_type));
            assert browseKey != null;
            if (browseKey.equals(getString(R.string.json_events_search))) {
                browseKey = "a";
            }
        } else {
            browseKey = "b";
        }
        return browseKey;
    }

    /**
     * Returns the largest entry, or 0 for an empty array. Staggered grids report one last position
     * per span, so this picks the furthest one.
     */
    public int getMaxValue(int[] numbers) {
        int maxValue = 0;
        for (int i = 0; i < numbers.length; i++) {
            if (i == 0) {
                maxValue = numbers[i];
            } else {
                if (numbers[i] > maxValue) {
                    maxValue = numbers[i];
                }
            }
        }
        return maxValue;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = 0;

        String currentBrowseKey = getBrowseKey();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            lastVisibleItem = getMaxValue(((StaggeredGridLayoutManager) layoutManager)
                    .findLastVisibleItemPositions(null));
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItem = ((LinearLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItem = ((GridLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        }

        // The count dropped, as after a reload, or the browse type changed, so paging restarts.
        // When a reload leaves exactly 10 items, previousTotal becomes 10 and loading turns on.
        if (totalItemCount < previousTotal || !currentBrowseKey.equals(previousBrowseKey)) {
            this.currentPage = this.startingPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0 || totalItemCount == 10 || !currentBrowseKey.equals(previousBrowseKey)) {
                this.loading = true;
            }
        }
        // && binds tighter than ||. Loading ends when the count has risen above previousTotal, or
        // when the key changed; the count and key are then recorded.
        if (loading && totalItemCount > previousTotal || loading && !currentBrowseKey.equals(previousBrowseKey)) {
            loading = false;
            previousTotal = totalItemCount;
            previousBrowseKey = currentBrowseKey;
        }

        // For example, with 20 items and the last visible at 6, 6 + 15 = 21 > 20, so page
        // currentPage + 1 is requested. Loading then waits for the count to rise.
        if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
