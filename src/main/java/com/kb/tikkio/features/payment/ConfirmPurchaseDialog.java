/*
 * Asks the user to confirm a purchase by listing the cart's rows and stating the total and the
 * card it will be charged to. The constructor takes the sum from the purchase response and the
 * listener from the context. onCreate then builds the list and the text, and the confirm button
 * hands control back to that listener.
 */
package com.kb.tikkio.features.payment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kb.tikkio.R;
import com.kb.tikkio.app.AppDialog;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;
import com.kb.tikkio.views.DividerItemDecoration;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPurchaseDialog extends AppDialog {
    private JSONObject cart;
    private PurchaseListener listener;
    private int sum;

    /**
     * The context must implement PurchaseListener, and purchaseResponse must be JSON with an integer
     * "sum"; otherwise the constructor throws.
     */
    public ConfirmPurchaseDialog(Context context, JSONObject cart, String purchaseResponse) throws JSONException {
        super(context);
        listener = (PurchaseListener) context;
        this.cart = cart;
        sum = new JSONObject(purchaseResponse).getInt("sum");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_purchase);

        final CustomFontTextView title = (CustomFontTextView) findViewById(R.id.title);
        // A null typeface with BOLD keeps the default family and only makes the title bold.
        title.setTypeface(null, Typeface.BOLD);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        CartAdapter cartAdapter = new CartAdapter(cart);

        recyclerView.setAdapter(cartAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(ColorUtil.getDrawable(R.drawable.divider_horizontal)));


        final CustomFontTextView endtext = (CustomFontTextView) findViewById(R.id.endtext);
        // The message is the localized sum text, the amount with ",-", the charge text, and then
        // the stored card, or a masked placeholder when no card is stored.
        String endmessage = Strings.getString(R.string.the_sum) + " " + sum + ",- " + Strings.getString(R.string.charged_on_card) + " ";

        if (DataHelper.hasUserCard()) {
            endmessage += DataHelper.getUserCard();
        } else {
            endmessage += "**** **** **** ****";
        }
        // A zero sum replaces the whole message with a fixed text, so no card is mentioned.
        endtext.setText((sum == 0) ? "Summen er 0,-" : endmessage);


        final CustomFontButton cancelButton = (CustomFontButton) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        final CustomFontButton confirmButton = (CustomFontButton) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first and the dialog is then dismissed; the cancel button
                // instead closes the dialog without calling the listener.
                listener.onConfirm();
                dismiss();
            }
        });
    }
}
