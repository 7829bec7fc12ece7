/*
 * Fills the seed user's wallet through server calls, then opens the lobby's ticket tab and reads
 * its list. Purchases appear as one header row per event. Tapping a header inserts or removes one
 * row per purchased item below it. The header's buttons start SummaryActivity or StoreActivity for
 * that event. A second test makes the wallet load fail with a stale token, then restores the token
 * and retries from the error row.
 */
package com.kb.tikkio.features.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.store.StoreActivity;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tall screen lets RecyclerView lay out every row as a child, so getChildAt(i) matches list
 * position i.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WalletTest {
    /**
     * buy makes a purchase and then completes it with easypayment using the returned transaction
     * id. This puts items in the wallet without opening any payment screen.
     */
    private static void buy(String items, String session) throws Exception {
        String tx = new JSONObject(Host.call("/cart/purchase", "items", items, "session_id", session)).getString("transaction_id");
        Host.call("/cart/easypayment", "transaction_id", tx);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static RecyclerView openWallet(LobbyActivity lobby) {
        lobby.findViewById(R.id.toolbar).findViewById(R.id.ticket).performClick();
        Host.settle();
        return lobby.findViewById(R.id.list_my_purchases);
    }

    @Test
    public void purchasesGroupedByEventExpandAndLeadOn() throws Exception {
        Host.signIn(Host.api(), "card", "4111111111111111");
        // Fetching the seatmap page for event 3 with one seat yields the session id, which the
        // seated ticket purchase needs.
        Matcher m = Pattern.compile("setSessionId\\(\"(\\w+)\"").matcher(Host.call("/seatmap/3/1"));
        assertTrue(m.find());
        // The items map is keyed "0", "1" and so on. Here one seated ticket and two of a product
        // are bought under the seatmap session.
        buy("{\"0\":{\"ticket_id\":301,\"quantity\":\"1\"},\"1\":{\"product_id\":351,\"quantity\":\"2\"}}", m.group(1));
        // A second purchase, without a session, is bought so that the wallet groups purchases from
        // two events.
        buy("{\"0\":{\"ticket_id\":101,\"quantity\":\"2\"}}", "");
        LobbyActivity lobby = Robolectric.setupActivity(LobbyActivity.class);
        RecyclerView list = openWallet(lobby);
        // A positive bitmap width shows that the QR code was actually rendered into the image
        // view.
        assertTrue(((BitmapDrawable) ((ImageView) lobby.findViewById(R.id.qr)).getDrawable()).getBitmap().getWidth() > 0);
        // Both event headers start collapsed, so only two rows are shown.
        assertEquals(2, list.getChildCount());
        assertEquals("Nordlys Jazzfest", text(list, 0, R.id.event_name));
        assertEquals("Hamlet", text(list, 1, R.id.event_name));
        assertEquals("20.3- 20. March 2027", text(list, 1, R.id.event_date));

        list.getChildAt(1).performClick();
        Host.settle();
        // Expanding adds two item rows after Hamlet. The two units of one product appear as a
        // single Programme row.
        assertEquals(4, list.getChildCount());
        assertEquals("Hide purchases", text(list, 1, R.id.show_hide_text));
        assertEquals("Seat", text(list, 2, R.id.text));
        assertEquals("Seat: 1Row: 1Section: AField: Parkett", text(list, 2, R.id.seat) + text(list, 2, R.id.row)
                + text(list, 2, R.id.section) + text(list, 2, R.id.field));
        assertEquals("Programme", text(list, 3, R.id.text));
        // Only ticket rows show seat data, so the product row's seat container is gone.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.seatdata_container).getVisibility());
        list.getChildAt(1).performClick();
        Host.settle();
        // A second tap collapses the group back to two rows and flips the text back.
        assertEquals(2, list.getChildCount());
        assertEquals("Show purchases", text(list, 1, R.id.show_hide_text));

        list.getChildAt(1).findViewById(R.id.go_to_event_button).performClick();
        Host.settle();
        // The event button starts SummaryActivity with the event parcelled under "eventobject".
        Intent summary = shadowOf(lobby).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("Hamlet", ((EventObject) summary.getParcelableExtra("eventobject")).getName());
        list.getChildAt(1).findViewById(R.id.go_to_store_button).performClick();
        // The store button starts StoreActivity with the event id as a string extra.
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("3", store.getStringExtra("event_id"));
    }

    @Test
    public void failedLoadRetriesToEmptyWallet() throws Exception {
        Host.signIn(Host.api());
        String token = Strings.getString(R.string.prefs_user_token);
        // The real token is saved so it can be put back after the stale one has made the first
        // load fail.
        String key = Prefs.getStringOrNull(token);
        Prefs.putString(token, "stale");
        RecyclerView list = openWallet(Robolectric.setupActivity(LobbyActivity.class));
        Prefs.putString(token, key);
        // With the token restored, the retry button in the error row reloads the wallet, and the
        // wallet is empty because this user bought nothing.
        list.getChildAt(0).findViewById(R.id.btn_again).performClick();
        Host.settle();
        assertEquals("You have no purchases yet.", text(list, 0, R.id.text));
    }
}
