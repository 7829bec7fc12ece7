/*
 * Drives the lobby's event list, held in the pager's search fragment, against the test API. The
 * first test leaves for the profile tab and returns home. It then checks that paging loaded ten
 * rows and then four more, each page once, under three header rows, opens a row's summary, and
 * scrolls back to the top for the greeting and meta line. The second test types a search and
 * switches filters, each of which clears the query. open is public so other tests can reach a
 * summary screen the same way.
 */
package com.kb.tikkio.features.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.summary.SummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The lobby's event list tab.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    @Test
    public void greetingMetaLinePagesAndRows() throws Exception {
        LobbyActivity lobby = start();
        // Home shown again after another tab: the first page of ten and, as its end nears, the
        // next with the last four, each once: 14 rows after the 3 headers.
        View bar = lobby.findViewById(R.id.toolbar);
        bar.findViewById(R.id.profile).performClick();
        // Frames as the host draws them: the pager's scroll to Profile ends and Home's page is let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View pager = lobby.findViewById(R.id.pager);
        pager.computeScroll();
        pager.computeScroll();
        bar.findViewById(R.id.home).performClick();
        Host.settle();
        RecyclerView list = list(lobby);
        // 17 is 3 headers plus 10 plus 4; a page fetched twice would raise the count.
        assertEquals(17, list.getAdapter().getItemCount());
        assertEquals("Lofoten Summer Session", Host.text(open(lobby, "Lofoten Summer Session"), R.id.event_name));
        // The greeting row shows the stored home context line when it comes on screen again.
        while (list.canScrollVertically(-1)) {
            // Each step scrolls a full height up and settles, so recycled rows are bound before
            // the next canScrollVertically check.
            list.scrollBy(0, -list.getHeight());
            Host.settle();
        }
        assertEquals("Hello Kari!", Host.text(lobby, R.id.greeting_text));
        assertEquals("Hi Kari! Next up is Nordlys Jazzfest, 12 February.", Host.text(lobby, R.id.meta_text));
        // Clicking the meta line opens the summary for the event it names.
        Host.click(lobby, R.id.meta_text);
        assertEquals("Nordlys Jazzfest", Host.text(Host.follow(lobby, SummaryActivity.class), R.id.event_name));
    }

    @Test
    public void searchAndFilters() throws Exception {
        LobbyActivity lobby = start();
        RecyclerView list = list(lobby);
        Host.click(lobby, R.id.search_edittext);
        Host.type(lobby, R.id.search_edittext, "jazz");
        // The clock is moved 500 ms before settling, so a search posted with a delay after typing
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.settle();
        assertEquals(4, list.getAdapter().getItemCount());
        // rows skips children without an event_name view, so header rows never take index 0.
        assertEquals("Nordlys Jazzfest", rows(list).get(0));
        String[] firsts = {"Øya Festival", "Oslo Tech Summit", "Nordlys Jazzfest"};
        int[] buttons = {R.id.popular_filter_button, R.id.nearby_filter_button, R.id.coming_filter_button};
        // buttons and firsts are paired by index; each filter click must empty the search field
        // and put its expected event first.
        for (int i = 0; i < 3; i++) {
            Host.click(lobby, buttons[i]);
            assertEquals("", Host.text(lobby, R.id.search_edittext));
            assertEquals(firsts[i], rows(list).get(0));
        }
    }

    private static LobbyActivity start() throws Exception {
        Host.signIn(Host.api());
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        Host.settle();
        return lobby;
    }

    private static RecyclerView list(LobbyActivity lobby) {
        ViewPager pager = lobby.findViewById(R.id.pager);
        // The list is read through the adapter's search fragment, so the fragment's view must
        // already exist.
        return ((LobbyPagerAdapter) pager.getAdapter()).getSearchFragment().getView().findViewById(R.id.recyclerview);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.event_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** Scrolls the event list down to the row of that name, clicks it and starts the summary it opens. */
    public static SummaryActivity open(LobbyActivity lobby, String name) {
        RecyclerView list = list(lobby);
        // Loops until the named row is on screen. It scrolls half a height at a time so no row is
        // skipped between passes, and fails once the list cannot scroll further down.
        for (;;) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.event_name);
                if (row != null && row.getText().toString().equals(name)) {
                    list.getChildAt(i).performClick();
                    Host.settle();
                    // Host.follow starts the SummaryActivity that the row click launched.
                    return Host.follow(lobby, SummaryActivity.class);
                }
            }
            assertTrue("no row " + name, list.canScrollVertically(1));
            list.scrollBy(0, list.getHeight() / 2);
            Host.settle();
        }
    }
}
