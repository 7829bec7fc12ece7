/*
 * Tests the store screen: its rows, the quantity buttons and the sum, the info dialog, payment
 * through the web page, and recovery from failed purchases. It also gives the helpers that the
 * other store tests share. open signs in and starts the store for one event. row, add and quantity
 * find ware rows by their shown name. pay completes the payment page. wallet reads the saved items
 * back from the server. The helpers rely on every row being laid out, so that getChildAt covers
 * the whole list.
 */
package com.kb.tikkio.features.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.auth.PinStorage;
import com.kb.tikkio.features.payment.WebViewActivity;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tall screen keeps every store row laid out as a child, so row and rows can find any ware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StoreTest {
    @Test
    public void buysThroughThePaymentPage() throws Exception {
        StoreActivity s = open("1", "Nordlys Jazzfest");
        assertEquals("Nordlys Jazzfest", Host.text(s, R.id.title));
        assertEquals("[Tickets, Festival pass 1290,-, Day pass 590,-, Other, Festival T-shirt 249,-]", rows(s).toString());
        // Eleven taps stop at 10, so the sum is 10 × 590 = 5900.
        add(s, "Day pass", 11, R.id.add_button);
        assertEquals("10 5900,-", quantity(s, "Day pass") + " " + Host.text(s, R.id.sum_text));
        // Eleven taps down stop at 0 and never go negative.
        add(s, "Day pass", 11, R.id.subtract_button);
        assertEquals("0 0,-", quantity(s, "Day pass") + " " + Host.text(s, R.id.sum_text));
        add(s, "Day pass", 2, R.id.add_button);
        add(s, "Festival T-shirt", 1, R.id.add_button);
        // The sum is 2 × 590 + 249 = 1429.
        assertEquals("1429,-", Host.text(s, R.id.sum_text));
        assertEquals(View.VISIBLE, s.findViewById(R.id.button_confirm_purchase).getVisibility());

        // Tapping a ware row that has info text opens a dialog with that text. Cancel closes it.
        row(s, "Festival pass").performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("All concerts, all three nights.", ((TextView) info.findViewById(R.id.text)).getText().toString());
        info.findViewById(R.id.cancel).performClick();
        assertFalse(info.isShowing());

        Host.click(s, R.id.button_confirm_purchase);
        pay(s);
        // After the payment page, the app stores the masked card, so DataHelper returns it.
        assertEquals("**** **** **** 1111", DataHelper.getUserCard());
        assertEquals("[{\"type\":\"ticket\",\"name\":\"Day pass\",\"quantity\":2},{\"type\":\"product\",\"name\":\"Festival T-shirt\",\"quantity\":1}]",
                wallet().getJSONObject(0).getJSONArray("items").toString());
    }

    @Test
    public void failedPurchasesLeaveTheStoreUsable() throws Exception {
        StoreActivity s = open("1", "Nordlys Jazzfest");
        View button = s.findViewById(R.id.button_confirm_purchase);
        add(s, "Day pass", 1, R.id.add_button);
        String token = PinStorage.getUserToken();
        // An expired token makes the purchase request fail. The button must be enabled again
        // afterwards.
        Prefs.putString(Strings.getString(R.string.prefs_user_token), "expired");
        Host.click(s, R.id.button_confirm_purchase);
        assertTrue(button.isEnabled());

        // A reply with status 0 for the purchase request id is fed in directly and shows the
        // communication error toast.
        s.onResponse(Strings.getString(R.string.requestid_cart_purchase), "{\"status\":0}");
        assertEquals("Kommunikasjonsproblem", Host.toast());

        Prefs.putString(Strings.getString(R.string.prefs_user_token), token);
        Host.click(s, R.id.button_confirm_purchase);
        WebViewActivity web = Host.follow(s, WebViewActivity.class);
        WebView view = web.findViewById(R.id.webview);
        // The transaction id is read from the purchase reply that the store passed to the payment
        // page as its "result" extra.
        String tx = new JSONObject(web.getIntent().getStringExtra("result")).getString("transaction_id");
        // The done URL is reached without paying on the page. Completing the purchase then fails,
        // and the page still closes.
        shadowOf(view).getWebViewClient().onPageFinished(view, Strings.getString(R.string.http_base) + "/done?transactionId=" + tx + "&responseCode=OK");
        Host.settle();
        assertTrue(ShadowToast.showedToast(Strings.getString(R.string.an_error_occurred_when_completing_purchase)));
        assertTrue(web.isFinishing());
    }

    @Test
    public void recycledRowsShowTheirOwnItem() throws Exception {
        StoreActivity s = open("1", "Nordlys Jazzfest");
        // A fresh adapter with no categories is used only to create one holder and bind items into
        // it again and again, as recycling does.
        StoreAdapter adapter = new StoreAdapter(s, new ArrayList<CategoryItem>());
        WareViewHolder row = adapter.createChildHolder((RecyclerView) s.findViewById(R.id.recyclerview));
        adapter.bindChildHolder(row, 0, new TicketItem("1", "Sold out", 100, 0, 0, "", 0, 0));
        adapter.bindChildHolder(row, 0, new TicketItem("2", "With info", 100, 0, 5, "About it", 0, 0));
        // After the second binding, the add controls of the reused row are shown.
        assertEquals(View.VISIBLE, row.addSubContainer.getVisibility());
        adapter.bindChildHolder(row, 0, new TicketItem("3", "Plain", 100, 0, 5, "", 0, 0));
        Dialog before = ShadowDialog.getLatestDialog();
        // The third item has empty info text, so a tap must open no dialog. This checks that no
        // click handler is left over from the earlier binding.
        row.itemView.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Signs the seed user in (extra: more /__test/user fields) and opens the store of an event. */
    static StoreActivity open(String event, String title, String... user) throws Exception {
        // Extra arguments are passed to signIn as more user fields. StoreTest.open with "card" and
        // a number gives the user a stored card, for example.
        Host.signIn(Host.api(), user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("event_id", event).putExtra("title", title);
        StoreActivity s = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // Host.settle lets the ware list arrive from the server before the caller reads rows.
        Host.settle();
        return s;
    }

    /** The shown rows: group names, and ware names with prices. */
    static List<String> rows(StoreActivity s) {
        RecyclerView list = s.findViewById(R.id.recyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Only group header rows have type_text. Every other row is read as a ware name and
            // price.
            TextView type = v.findViewById(R.id.type_text);
            rows.add(type != null ? type.getText().toString()
                    : ((TextView) v.findViewById(R.id.ware_name)).getText() + " " + ((TextView) v.findViewById(R.id.ware_price)).getText());
        }
        return rows;
    }

    static View row(StoreActivity s, String ware) {
        RecyclerView list = s.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.ware_name);
            if (name != null && name.getText().toString().equals(ware)) {
                return list.getChildAt(i);
            }
        }
        // A missing ware fails the calling test at once, and the failure names the ware.
        throw new AssertionError("no row " + ware);
    }

    /** Clicks a row's + or - button times. */
    static void add(StoreActivity s, String ware, int times, int button) {
        for (int i = 0; i < times; i++) {
            // The row is looked up again on every tap, because a quantity change may rebind the
            // list.
            row(s, ware).findViewById(button).performClick();
        }
    }

    static String quantity(StoreActivity s, String ware) {
        return ((TextView) row(s, ware).findViewById(R.id.ware_quantity)).getText().toString();
    }

    /** Loads a page as the web view would (headers: the app's) and returns the connection, redirects followed. */
    /** Pays with a card on the payment page the store opened; the capture closes it and the store. */
    static void pay(StoreActivity s) throws Exception {
        // Payment is made with the card number on the payment page's confirm address, with no
        // headers and redirects followed. The final URL is passed to onPageFinished, as the web
        // view would report it.
        WebViewActivity web = Host.follow(s, WebViewActivity.class);
        WebView view = web.findViewById(R.id.webview);
        String done = Host.load(shadowOf(view).getLastLoadedUrl() + "/confirm?card=4111111111111111", Map.of()).getURL().toString();
        shadowOf(view).getWebViewClient().onPageFinished(view, done);
        Host.settle();
        // The success toast and the page finishing must happen before the result is returned to
        // the store.
        assertEquals("Payment successful", Host.toast());
        assertTrue(web.isFinishing());
        Host.returnResult(s, web);
        // The store finishes once it gets the payment result.
        assertTrue(s.isFinishing());
    }

    /** The seed user's wallet on the server. */
    static JSONArray wallet() throws Exception {
        // wallet reads the seed user's record, the same record that Host.signIn set up, so each
        // test sees only its own purchases.
        return Host.user(0).getJSONArray("wallet");
    }
}
