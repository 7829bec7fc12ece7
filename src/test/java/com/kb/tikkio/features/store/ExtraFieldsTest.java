/*
 * Buys two ticket types that need holder details and checks that the extra-fields web page blocks
 * payment until every field is filled. The page is loaded outside the web view with the view's own
 * headers. Save addresses are then fed to the view's client. Once the fields activity finishes,
 * its result goes back to the store, which goes on to the normal payment page.
 */
package com.kb.tikkio.features.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ExtraFieldsTest {
    @Test
    public void paymentGoesOnOnceTheFieldsAreSaved() throws Exception {
        // Event 4's tickets need holder fields, so confirming opens ExtraFieldsActivity instead of
        // the payment page.
        StoreActivity s = StoreTest.open("4", "Oslo Tech Summit");
        StoreTest.add(s, "Conference pass", 1, R.id.add_button);
        StoreTest.add(s, "Student pass", 1, R.id.add_button);
        Host.click(s, R.id.button_confirm_purchase);

        ExtraFieldsActivity fields = Host.follow(s, ExtraFieldsActivity.class);
        WebView view = fields.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        // The number at the end of the loaded URL varies, so it is matched with \d+ and not
        // compared exactly.
        assertTrue(url, url.matches(".*/cart/fields/\\d+"));
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        String page = new String(Host.load(url, headers).getInputStream().readAllBytes());
        // There is one holder field per ticket, numbered from 0.
        assertTrue(page, page.contains("name=\"holder0\"") && page.contains("name=\"holder1\""));
        // Saving with holder1 empty reaches a finished page but leaves the activity open.
        client.onPageFinished(view, Host.load(url + "/save?holder0=Kari&holder1=", headers).getURL().toString());
        assertFalse(fields.isFinishing());
        client.onPageFinished(view, Host.load(url + "/save?holder0=Kari&holder1=Ola", headers).getURL().toString());
        // Once both fields are filled, the save finishes the fields activity, and its result lets
        // the store continue.
        assertTrue(fields.isFinishing());
        Host.returnResult(s, fields);

        StoreTest.pay(s);
        assertEquals("[{\"type\":\"ticket\",\"name\":\"Conference pass\",\"quantity\":1},{\"type\":\"ticket\",\"name\":\"Student pass\",\"quantity\":1}]",
                StoreTest.wallet().getJSONObject(0).getJSONArray("items").toString());
    }
}
