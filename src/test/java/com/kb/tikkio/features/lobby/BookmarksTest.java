/*
 * Drives the lobby's bookmarks tab against the test API. A signed-in user with a card bookmarks
 * two events and buys a ticket for one. The tab then lists both with a ticket icon on the bought
 * one, shares an event link, and removes a bookmark both on the server and from the list. The meta
 * line and buy button open the summary and the store for the next bookmarked event. The server
 * calls run before the activity starts, so its first load already sees them.
 */
package com.kb.tikkio.features.lobby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.store.StoreActivity;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.server.ApiServer;
import com.kb.tikkio.util.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Reads a text view from a visible row by child index, so the list must be laid out; child 0
     * is the first row on screen.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarksListRemoveShareMetaAndBuy() throws Exception {
        ApiServer api = Host.api();
        Host.signIn(api, "card", "4111111111111111");
        Host.call("/user/list/save", "event_id", "2");
        Host.call("/user/list/save", "event_id", "1");
        // purchase returns a transaction id, and easypayment is then called with it, so the user
        // holds the ticket before the lobby opens.
        String tx = new JSONObject(Host.call("/cart/purchase", "items", "{\"0\":{\"ticket_id\":201,\"quantity\":\"1\"}}")).getString("transaction_id");
        Host.call("/cart/easypayment", "transaction_id", tx);
        LobbyActivity lobby = Robolectric.setupActivity(LobbyActivity.class);
        // The tab is opened from the toolbar, and settle lets its load finish before the page is
        // read.
        lobby.findViewById(R.id.toolbar).findViewById(R.id.bookmark).performClick();
        Host.settle();
        ViewPager pager = lobby.findViewById(R.id.pager);
        View page = ((LobbyPagerAdapter) pager.getAdapter()).getBookmarksFragment().getView();
        RecyclerView list = page.findViewById(R.id.recyclerview);
        // Row 0 is event 2 and carries the ticket icon; the removal below confirms it by leaving
        // only id 1 on the server.
        assertEquals("Bergen Food Fair", text(list, 0, R.id.event_name));
        assertEquals("6. Mar - 7. Mar 2027", text(list, 0, R.id.event_date));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ticket).getVisibility());
        assertEquals("Nordlys Jazzfest", text(list, 1, R.id.event_name));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ticket).getVisibility());

        list.getChildAt(1).findViewById(R.id.share_button).performClick();
        // The share click starts a chooser, and its EXTRA_INTENT holds the ACTION_SEND intent with
        // the text.
        Intent share = shadowOf(lobby).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the event name, a newline, then http_base followed by the event's
        // /tickets/ path.
        assertEquals("Nordlys Jazzfest\n" + Strings.getString(R.string.http_base) + "/tickets/nordlys-jazzfest-2027", share.getStringExtra(Intent.EXTRA_TEXT));

        list.getChildAt(0).findViewById(R.id.remove_button).performClick();
        Host.settle();
        // Removing row 0 deletes event 2's bookmark on the server, and the list shrinks to the
        // remaining row.
        assertEquals("[1]", Host.user(0).getJSONArray("bookmarks").toString());
        assertEquals(1, list.getChildCount());
        assertEquals("Nordlys Jazzfest", text(list, 0, R.id.event_name));

        TextView meta = page.findViewById(R.id.txt_meta);
        // With one bookmark left, the meta line names it as the next bookmarked event.
        assertEquals("Your next bookmarked event is Nordlys Jazzfest, 12 February.", meta.getText().toString());
        meta.performClick();
        Host.settle();
        Intent summary = shadowOf(lobby).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("Nordlys Jazzfest", ((EventObject) summary.getParcelableExtra("eventobject")).getName());
        page.findViewById(R.id.buy_button).performClick();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The store receives the event id as a string extra and the event name as its title.
        assertEquals("1", store.getStringExtra("event_id"));
        assertEquals("Nordlys Jazzfest", store.getStringExtra("title"));
    }
}
