/*
 * Buys seated tickets and checks that the store's seatmap step needs a session id from the seatmap
 * page before it lets the purchase go on. The page is loaded outside the web view to read the id.
 * The id is handed to the view's "Android" JavaScript interface, as the page script would do. Each
 * seat then appears in the wallet as its own ticket with its seat data.
 */
package com.kb.tikkio.features.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SeatmapTest {
    @Test
    public void purchaseGoesOnWithTheSeatmapSession() throws Exception {
        // Event 3 has seated tickets, so confirming opens SeatmapActivity.
        StoreActivity s = StoreTest.open("3", "Hamlet");
        StoreTest.add(s, "Seat", 2, R.id.add_button);
        StoreTest.add(s, "Programme", 1, R.id.add_button);
        Host.click(s, R.id.button_confirm_purchase);

        SeatmapActivity seatmap = Host.follow(s, SeatmapActivity.class);
        // Submitting before any session id is set shows the error toast and keeps the seatmap
        // open.
        Host.click(seatmap, R.id.submit_button);
        assertEquals("Noe gikk galt, gå tilbake og prøv på nytt", Host.toast());
        WebView view = seatmap.findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // The URL ends with the event id and the number of seats, here two.
        assertTrue(url, url.endsWith("/seatmap/3/2"));
        String page = new String(Host.load(url, shadowOf(view).getLastAdditionalHttpHeaders()).getInputStream().readAllBytes());
        Matcher session = Pattern.compile("setSessionId\\(\"(\\w+)\"\\)").matcher(page);
        assertTrue(session.find());
        ((SeatmapActivity.SessionBridge) shadowOf(view).getJavascriptInterface("Android")).setSessionId(session.group(1));
        // With the session id set through the bridge, submit finishes the seatmap, and its result
        // goes back to the store.
        Host.click(seatmap, R.id.submit_button);
        Host.returnResult(s, seatmap);

        StoreTest.pay(s);
        // The two seats are split into two quantity-1 tickets, each with its own seat data, and
        // the product follows them.
        assertEquals("[{\"type\":\"ticket\",\"name\":\"Seat\",\"quantity\":1,\"seat\":\"1\",\"row\":\"1\",\"section\":\"A\",\"field\":\"Parkett\"},"
                + "{\"type\":\"ticket\",\"name\":\"Seat\",\"quantity\":1,\"seat\":\"2\",\"row\":\"1\",\"section\":\"A\",\"field\":\"Parkett\"},"
                + "{\"type\":\"product\",\"name\":\"Programme\",\"quantity\":1}]",
                StoreTest.wallet().getJSONObject(0).getJSONArray("items").toString());
    }
}
