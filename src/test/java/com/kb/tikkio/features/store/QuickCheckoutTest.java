/*
 * Checks the stored-card path of the store. When the user already has a card, confirming opens a
 * summary dialog instead of the payment page. After the dialog is confirmed, the PIN screen
 * authorises the charge. A correct PIN completes the purchase and closes the store, and the bought
 * items appear in the seed user's server wallet.
 */
package com.kb.tikkio.features.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.auth.PinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class QuickCheckoutTest {
    @Test
    public void paysWithTheStoredCardAfterThePin() throws Exception {
        // The extra user fields give the seed user a stored card, which switches the store to this
        // path.
        StoreActivity s = StoreTest.open("2", "Bergen Food Fair", "card", "4111111111111111");
        StoreTest.add(s, "Entry", 2, R.id.add_button);
        StoreTest.add(s, "Tote bag", 1, R.id.add_button);
        Host.click(s, R.id.button_confirm_purchase);

        Dialog confirm = ShadowDialog.getLatestDialog();
        RecyclerView cart = confirm.findViewById(R.id.recyclerview);
        // Each cart line shows the quantity, the name and the line total. Two entries cost 300 and
        // one bag 79, so the total is 379.
        assertEquals("2 Entry 300,-", line(cart, 0));
        assertEquals("1 Tote bag 79,-", line(cart, 1));
        assertEquals("The sum 379,- is charged on card **** **** **** 1111",
                ((TextView) confirm.findViewById(R.id.endtext)).getText().toString());
        confirm.findViewById(R.id.confirm).performClick();

        // Confirming does not charge the card yet. It opens the PIN screen first.
        PinActivity pin = Host.follow(s, PinActivity.class);
        for (int digit : new int[]{R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4}) {
            Host.click(pin, digit);
        }
        // The PIN result triggers the charge. The toast and the store finishing show that it
        // succeeded.
        Host.returnResult(s, pin);
        assertEquals("Purchase completed", Host.toast());
        assertTrue(s.isFinishing());
        assertEquals("[{\"type\":\"ticket\",\"name\":\"Entry\",\"quantity\":2},{\"type\":\"product\",\"name\":\"Tote bag\",\"quantity\":1}]",
                StoreTest.wallet().getJSONObject(0).getJSONArray("items").toString());
    }

    /**
     * line joins quantity, name and price with spaces to match one cart line as the user reads it.
     */
    private static String line(RecyclerView cart, int row) {
        View v = cart.getChildAt(row);
        return ((TextView) v.findViewById(R.id.quantity)).getText() + " " + ((TextView) v.findViewById(R.id.name)).getText()
                + " " + ((TextView) v.findViewById(R.id.price)).getText();
    }
}
