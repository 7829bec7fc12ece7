/*
 * Checks DataHelper's parsing against hand-built JSON text. It runs under Robolectric so string
 * and colour resources and Prefs work. event and ids are public static, so other test classes can
 * use them for server-shaped events and comma lists of ids. Tests that read stored data first
 * write it through Prefs under the preference keys DataHelper reads.
 */
package com.kb.tikkio.data;

import static com.kb.tikkio.util.Strings.getString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.kb.tikkio.R;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.store.CategoryItem;
import com.kb.tikkio.features.store.TicketItem;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Prefs;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** DataHelper: events, ticket groups, wallet counts, bookmarks and meta texts from server JSON. */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    /** An event as the server sends it, with extra members appended. */
    public static String event(int id, String extra) {
        // extra must begin with a comma because it is pasted before the closing brace, and an
        // empty extra adds nothing. For id 14, the name is E14 and the slug is e-14.
        return "{\"event_id\":" + id + ",\"name\":\"E" + id + "\",\"image\":\"e.png\",\"latitude\":\"59.9\","
                + "\"longitude\":\"10.7\",\"description\":\"Oslo\",\"location\":\"Hall\",\"time_start\":"
                + "\"2027-02-12 19:00:00\",\"time_end\":\"2027-02-14 23:30:00\",\"website\":\"https://x.no\","
                + "\"slug\":\"e-" + id + "\"" + extra + "}";
    }

    /**
     * Joins the ids in list order, so one string comparison checks both membership and order.
     */
    public static String ids(List<EventObject> events) {
        return events.stream().map(EventObject::getId).collect(Collectors.joining(","));
    }

    @Test
    public void parseEventMapsTheServerFields() throws Exception {
        EventObject e = DataHelper.parseEvent(event(14, ",\"show_start_string\":\"Doors 18:00\",\"user_has_ticket\":1,\"is_bookmarked\":0"));
        // The values appear in toString in this order, with show_start_string fifth.
        // user_has_ticket 1 gives true and is_bookmarked 0 gives false.
        assertEquals("14, E14, e.png, 2027-02-12 19:00:00, Doors 18:00, 2027-02-14 23:30:00, Hall, true, false, "
                + "59.9, 10.7, Oslo, https://x.no, e-14", e.toString());
        // The ticket link is the http_base string resource joined with /tickets/ and the slug.
        assertEquals(getString(R.string.http_base) + "/tickets/e-14", e.getTicketUrl());

        // A user_has_ticket of 2 gives false, is_bookmarked 1 gives true, and an empty
        // show_start_string stays empty.
        e = DataHelper.parseEvent(event(2, ",\"show_start_string\":\"\",\"user_has_ticket\":2,\"is_bookmarked\":1"));
        assertEquals("", e.getTicketStatus());
        assertFalse(e.hasTicket());
        assertTrue(e.isBookmarked());
        // With neither member present, both flags default to false.
        e = DataHelper.parseEvent(event(3, ""));
        assertFalse(e.hasTicket() || e.isBookmarked());
    }

    @Test
    public void eventListsFromSearchAndBrowseReplies() throws Exception {
        // A null reply gives an empty list rather than an exception.
        assertEquals(0, DataHelper.parseEventList(null).size());
        assertEquals("1,2", ids(DataHelper.parseEventList("{\"events\":[" + event(1, "") + "," + event(2, "") + "]}")));
        // A bare array reply is used as the event list directly.
        assertEquals("3", ids(DataHelper.parseBrowseEvents("[" + event(3, "") + "]")));
        // For an object reply, the list under the stored browse type is taken, so popular picks
        // event 4 over event 5 from upcoming.
        Prefs.putString(getString(R.string.prefs_selected_browse_type), "popular");
        assertEquals("4", ids(DataHelper.parseBrowseEvents("{\"upcoming\":[" + event(5, "") + "],\"popular\":[" + event(4, "") + "]}")));
        // A JSON string, neither array nor object, gives an empty list.
        assertEquals(0, DataHelper.parseBrowseEvents("\"x\"").size());
    }

    private static String item(TicketItem t) {
        // Concatenates the fields so one string compares them all; extra fields and seatmap print
        // back to back with no space.
        return t.getId() + " " + t.getTitle() + " " + t.getPrice() + " " + t.getQuantity() + "/" + t.getMaxQuantity()
                + " " + t.getInfo() + " " + t.getExtraFields() + t.getSeatmap();
    }

    @Test
    public void ticketsAndProductsFormGroupsWhenNotEmpty() throws Exception {
        String ticket = "{\"ticket_id\":401,\"name\":\"Seat\",\"price\":\"450\",\"quantity_left\":\"20\",\"description\":\"d\",\"extra_fields\":1,\"seatmap\":0}";
        String product = "{\"product_id\":451,\"name\":\"Shirt\",\"price\":\"249\",\"quantity_left\":\"5\",\"description\":\"\"}";
        // Tickets form the first group and products the second, named Tickets and Other.
        List<ParentListItem> groups = DataHelper.parseTickets("{\"tickets\":[" + ticket + "],\"products\":[" + product + "]}");
        assertEquals(2, groups.size());
        CategoryItem tickets = (CategoryItem) groups.get(0);
        CategoryItem products = (CategoryItem) groups.get(1);
        assertEquals("Tickets", tickets.getName());
        // Quantity starts at 0 and quantity_left 20 becomes the maximum. extra_fields 1 and
        // seatmap 0 print as 10.
        assertEquals("401 Seat 450 0/20 d 10", item(tickets.getChildItemList().get(0)));
        assertEquals("Other", products.getName());
        // The empty description leaves two spaces, and the missing extra_fields and seatmap read
        // as 0 and 0.
        assertEquals("451 Shirt 249 0/5  00", item(products.getChildItemList().get(0)));

        // An empty ticket list makes no group, so products move to index 0.
        groups = DataHelper.parseTickets("{\"tickets\":[],\"products\":[" + product + "]}");
        assertEquals("Other", ((CategoryItem) groups.get(0)).getName());
        assertEquals(1, groups.size());
        // With both lists empty, no group is made at all.
        assertEquals(0, DataHelper.parseTickets("{\"tickets\":[],\"products\":[]}").size());
    }

    @Test
    public void walletCountsSumTicketsAndOtherItemsOfTheFirstMatchingEvent() {
        // Without a stored wallet, each of the three counts reads x 0.
        String[] none = {"x 0", "x 0", "x 0"};
        assertArrayEquals(none, DataHelper.getWalletCounts("1"));
        Prefs.putString(getString(R.string.prefs_wallet), "{\"events\":["
                + "{\"event_id\":2,\"items\":[{\"type\":\"ticket\",\"quantity\":5}]},"
                + "{\"event_id\":1,\"items\":[{\"type\":\"ticket\",\"quantity\":2},{\"type\":\"product\",\"quantity\":4},"
                + "{\"type\":\"ticket\",\"quantity\":1}]},"
                + "{\"event_id\":1,\"items\":[{\"type\":\"ticket\",\"quantity\":9}]}]}");
        // Only the first entry for event 1 counts. Tickets 2 and 1 sum to x 3 in the first slot,
        // and the product's 4 fills the third. The later entry's 9 is ignored, and nothing here
        // feeds the second slot.
        assertArrayEquals(new String[]{"x 3", "x 0", "x 4"}, DataHelper.getWalletCounts("1"));
        // Event 2 has only its 5 tickets.
        assertArrayEquals(new String[]{"x 5", "x 0", "x 0"}, DataHelper.getWalletCounts("2"));
        // An event that is not in the wallet gives the empty counts.
        assertArrayEquals(none, DataHelper.getWalletCounts("9"));
    }

    @Test
    public void bookmarksComeFromTheStoredList() throws Exception {
        // Nothing stored means no bookmarks and no match.
        assertEquals(0, DataHelper.getBookmarkedEvents().size());
        assertFalse(DataHelper.isBookmarked("1"));
        // Bookmarks use the same events wrapper as search replies, and lookup is by event id.
        Prefs.putString(getString(R.string.prefs_bookmarks), "{\"events\":[" + event(1, "") + "," + event(3, "") + "]}");
        assertEquals("1,3", ids(DataHelper.getBookmarkedEvents()));
        assertTrue(DataHelper.isBookmarked("3"));
        assertFalse(DataHelper.isBookmarked("2"));
        // Unparseable stored text counts as no bookmark rather than throwing.
        Prefs.putString(getString(R.string.prefs_bookmarks), "not json");
        assertFalse(DataHelper.isBookmarked("3"));
    }

    @Test
    public void metaTextColoursTheEventAndLinksItsId() throws Exception {
        // Meta text is a JSON array of parts: text parts are copied as they are, and the event
        // part also carries its id.
        String meta = "[{\"type\":\"text\",\"string\":\"Join \"},{\"type\":\"event\",\"string\":\"Gig\",\"eventId\":7},"
                + "{\"type\":\"text\",\"string\":\" now\"}]";
        Spannable text = DataHelper.buildColoredText(meta, R.color.paletteActiveText);
        assertEquals("Join Gig now", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The single colour span covers only the event part: Join plus a space is 5 characters, so
        // Gig spans 5 to 8.
        assertEquals(5, text.getSpanStart(spans[0]));
        assertEquals(8, text.getSpanEnd(spans[0]));
        assertEquals(ColorUtil.getColor(R.color.paletteActiveText), spans[0].getForegroundColor());
        // findEventId returns the event part's eventId, or -1 when no part is an event.
        assertEquals(7, DataHelper.findEventId(new JSONArray(meta)));
        assertEquals(-1, DataHelper.findEventId(new JSONArray("[{\"type\":\"text\",\"string\":\"Hi\"}]")));
    }
}
