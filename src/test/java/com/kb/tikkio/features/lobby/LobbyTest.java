/*
 * Checks that a signed-in LobbyActivity keeps its pager page and its four bottom labels in step,
 * however the tab is changed. The tab is changed by nav-bar clicks, a fake drag, results from a
 * SummaryActivity opened over the lobby, and a bookmark's summary. After each action Host.settle
 * runs, so queued work and server replies land before assertTab reads the screen. A second test
 * stores the nav-bar text setting before the lobby is created and checks that every label is
 * hidden.
 */
package com.kb.tikkio.features.lobby;

import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The lobby's four tabs through the nav bar, a swipe and the result codes of other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * Both arrays are indexed by pager position, so TABS[i] and LABELS[i] belong to the page that
     * getCurrentItem reports as i.
     */
    private static final int[] TABS = {R.id.home, R.id.ticket, R.id.bookmark, R.id.profile};
    private static final int[] LABELS = {R.id.text_home, R.id.text_wallet, R.id.text_bookmarks, R.id.text_profile};

    @Test
    public void tabsFollowNavBarSwipeAndResultCodes() throws Exception {
        Host.signIn(Host.api());
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        Host.settle();
        assertTab(lobby, 0);
        ViewPager pager = lobby.findViewById(R.id.pager);
        View bar = lobby.findViewById(R.id.toolbar);
        // The order 3, 1, 2, 0 jumps over pages and moves backward, so each page change can only
        // come from the click and not from a neighbouring swipe.
        for (int tab : new int[]{3, 1, 2, 0}) {
            bar.findViewById(TABS[tab]).performClick();
            Host.settle();
            assertTab(lobby, tab);
        }
        pager.beginFakeDrag();
        // Dragging left by 60% of the pager width moves from page 0, where the click loop ended,
        // to page 1.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        Host.settle();
        assertTab(lobby, 1);
        // Other screens send the user to a tab: the summary's nav bar finishes it with codes 14 to 17.
        for (int tab = 3; tab > 0; tab--) {
            // Each pass first goes back to home so the event list is on screen to open the summary
            // from. The loop stops before tab 0, which the bookmark case below covers.
            bar.findViewById(R.id.home).performClick();
            Host.settle();
            SummaryActivity summary = EventListTest.open(lobby, "Nordlys Jazzfest");
            Host.click(summary, TABS[tab]);
            Host.returnResult(lobby, summary);
            assertTab(lobby, tab);
        }
        // The bookmark row is reached through the adapter's fragment, because that row opens its
        // summary over the lobby.
        bar.findViewById(R.id.bookmark).performClick();
        ((LobbyPagerAdapter) pager.getAdapter()).getBookmarksFragment().getView().findViewById(R.id.txt_meta).performClick();
        Host.settle();
        SummaryActivity summary = Host.follow(lobby, SummaryActivity.class);
        Host.click(summary, R.id.home);
        Host.returnResult(lobby, summary);
        assertTab(lobby, 0);
    }

    @Test
    public void labelsHiddenBySetting() throws Exception {
        Host.signIn(Host.api());
        // The setting is stored before the lobby is built, so the lobby reads it while it is
        // created.
        Prefs.putString(Strings.getString(R.string.prefs_settings_navbar_text), "1");
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        for (int label : LABELS) {
            assertEquals(View.GONE, lobby.findViewById(label).getVisibility());
        }
    }

    private static void assertTab(LobbyActivity lobby, int tab) {
        assertEquals(tab, ((ViewPager) lobby.findViewById(R.id.pager)).getCurrentItem());
        // Labels stay visible on every tab and only their colour marks the current one. For
        // example, tab 2 gives the active colour to LABELS[2] and the light colour to the other
        // three.
        for (int i = 0; i < 4; i++) {
            TextView label = lobby.findViewById(LABELS[i]);
            assertEquals(View.VISIBLE, label.getVisibility());
            assertEquals(ContextCompat.getColor(lobby, i == tab ? R.color.paletteActiveText : R.color.paletteLightText), label.getCurrentTextColor());
        }
    }
}
