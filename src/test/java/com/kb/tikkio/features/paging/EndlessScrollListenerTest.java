/*
 * Drives EndlessScrollListener without a RecyclerView. An anonymous LinearLayoutManager reports
 * the count and last fields as the item count and the last visible position, and scroll sets both
 * before firing one scroll event. Each onLoadMore call is recorded in loads as "page@total ". The
 * tests compare the running log, covering page growth, a change of browse type, an emptied list
 * and search mode.
 */
package com.kb.tikkio.features.paging;

import static com.kb.tikkio.util.Strings.getString;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;

import com.kb.tikkio.R;
import com.kb.tikkio.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** EndlessScrollListener asks once per page when fewer than 15 rows lie past the last visible. */
@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {
    /**
     * count and last are what the fake layout manager reports on the next scroll.
     */
    private int count;
    private int last;
    private final StringBuilder loads = new StringBuilder();
    private EndlessScrollListener listener;

    @Before
    public void setUp() {
        // A browse type is stored before each test so that the listener starts in a known mode and
        // not in search mode.
        select("upcoming");
        listener = new EndlessScrollListener(new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override
            public int getItemCount() {
                return count;
            }

            @Override
            public int findLastVisibleItemPosition() {
                return last;
            }
        }) {
            // The recorded total is the item count the listener read when it asked for a page.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loads.append(page).append('@').append(totalItemsCount).append(' ');
            }
        };
    }

    private static void select(String type) {
        Prefs.putString(getString(R.string.prefs_selected_browse_type), type);
    }

    private String scroll(int count, int last) {
        this.count = count;
        this.last = last;
        // The recycler view argument is null, so the listener must get its data from the layout
        // manager it was given. dy = 1 is a downward scroll.
        listener.onScrolled(null, 0, 1);
        return loads.toString();
    }

    @Test
    public void eachPageIsAskedForOnceTheListHasGrown() {
        // A load fires when count − last < 15. With 10 − 3 = 7, page 1 is asked for at 10 items.
        assertEquals("1@10 ", scroll(10, 3));
        // At the same count of 10, page 1 is not asked for again.
        assertEquals("1@10 ", scroll(10, 9));
        // Here 20 − 5 = 15 is not below 15, so no load fires.
        assertEquals("1@10 ", scroll(20, 5));
        // Here 20 − 6 = 14 is below 15, so page 2 is asked for at 20 items.
        assertEquals("1@10 2@20 ", scroll(20, 6));
        assertEquals("1@10 2@20 ", scroll(20, 19));
        // Here 30 − 15 = 15 gives no load, and 30 − 16 = 14 in the next step asks for page 3.
        assertEquals("1@10 2@20 ", scroll(30, 15));
        assertEquals("1@10 2@20 3@30 ", scroll(30, 16));
    }

    @Test
    public void aNewBrowseTypeOrAnEmptiedListStartsAtPageOne() {
        scroll(10, 3);
        scroll(20, 9);
        // After the browse type changes, the next qualifying scroll starts again at page 1, even
        // though page 2 was already reached.
        select("popular");
        assertEquals("1@10 2@20 1@10 ", scroll(10, 0));
        scroll(20, 9);
        // An empty list asks for nothing, but it resets the counter, so the next scroll of 10
        // items asks for page 1 again.
        assertEquals("1@10 2@20 1@10 2@20 ", scroll(0, -1));
        assertEquals("1@10 2@20 1@10 2@20 1@10 ", scroll(10, 0));
    }

    @Test
    public void searchModeStartsAtPageOneOnce() {
        select(getString(R.string.json_events_search));
        assertEquals("1@10 ", scroll(10, 0));
        // In search mode, page 1 is asked for once. A second scroll at the same count gives
        // nothing.
        assertEquals("1@10 ", scroll(10, 1));
        select("upcoming");
        // Leaving search mode counts as a new browse type, so page 1 is asked for again.
        assertEquals("1@10 1@10 ", scroll(10, 1));
    }
}
