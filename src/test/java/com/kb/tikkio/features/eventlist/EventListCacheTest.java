/*
 * Checks EventListCache. One saved JSON object holds the upcoming, popular and closest lists, and
 * getBrowsedEvents reads whichever matches the selected browse type pref. mergeBrowsedEvents
 * appends a next page only to the selected type's list. clearEventLists empties the lists and the
 * search result, after which a merge starts a list afresh. Lists are compared as comma-joined ids
 * through DataHelperTest.ids.
 */
package com.kb.tikkio.features.eventlist;

import static com.kb.tikkio.data.DataHelperTest.event;
import static com.kb.tikkio.data.DataHelperTest.ids;
import static com.kb.tikkio.util.Strings.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kb.tikkio.R;
import com.kb.tikkio.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EventListCache: the browse lists saved per type, read and paged by the selected browse type. */
@RunWith(RobolectricTestRunner.class)
public class EventListCacheTest {
    private static void select(String type) {
        Prefs.putString(getString(R.string.prefs_selected_browse_type), type);
    }

    /**
     * Builds one JSON member named after the type whose array holds DataHelperTest.event objects
     * joined with commas. page("upcoming", 1, 2) gives the upcoming array with events 1 and 2.
     */
    private static String page(String type, int... ids) {
        StringBuilder list = new StringBuilder();
        for (int id : ids) {
            list.append(list.length() == 0 ? "" : ",").append(event(id, ""));
        }
        return "\"" + type + "\":[" + list + "]";
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from upcoming 1,2, popular 3 and closest 4. With no type selected,
        // upcoming is the one browsed.
        EventListCache.saveAllLists("{" + page("upcoming", 1, 2) + "," + page("popular", 3) + "," + page("closest", 4) + "}");
    }

    @Test
    public void browsedEventsFollowTheSelectedType() throws Exception {
        assertEquals("1,2", ids(EventListCache.getBrowsedEvents()));
        select("popular");
        assertEquals("3", ids(EventListCache.getBrowsedEvents()));
        select("closest");
        assertEquals("4", ids(EventListCache.getBrowsedEvents()));
        select("upcoming");
        assertEquals("1,2", ids(EventListCache.getBrowsedEvents()));
        // A type with no saved list gives null rather than an empty list.
        select("events");
        assertNull(EventListCache.getBrowsedEvents());
    }

    @Test
    public void nextPagesAppendToTheSelectedListOnly() throws Exception {
        // No type is stored in the pref yet, so this page is not merged, even though reading falls
        // back to upcoming.
        EventListCache.mergeBrowsedEvents("{" + page("upcoming", 9) + "}");
        assertEquals("1,2", ids(EventListCache.getUpcomingEvents()));
        select("popular");
        EventListCache.mergeBrowsedEvents("{" + page("popular", 5, 3) + "}");
        // Merging appends without removing duplicates: 3 followed by 5,3 gives 3,5,3.
        assertEquals("3,5,3", ids(EventListCache.getPopularEvents()));
        assertEquals("1,2", ids(EventListCache.getUpcomingEvents()));

        EventListCache.saveSearchList("{\"events\":[]}");
        EventListCache.clearEventLists();
        assertNull(EventListCache.getSearchList());
        // After clearing, the popular list reads as empty (ids gives ""), and the next merge
        // starts it over with 6.
        assertEquals("", ids(EventListCache.getPopularEvents()));
        EventListCache.mergeBrowsedEvents("{" + page("popular", 6) + "}");
        assertEquals("6", ids(EventListCache.getPopularEvents()));
    }
}
