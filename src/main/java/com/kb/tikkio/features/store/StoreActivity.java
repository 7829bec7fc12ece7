/*
 * Lets the user pick ticket and product quantities for one event and carries the purchase through
 * the server and the follow-up screens. onCreate asks for the event's catalogue, and the events
 * response replaces cartItems and the adapter; adapter callbacks then keep the running sum and the
 * purchase button's visibility up to date. A purchase tap turns cartItems into cart JSON and
 * either goes to seat selection first (request code 4) or posts the items directly. The purchase
 * response branches to extra fields (5), a quick-checkout dialog or a web view (2). Quick checkout
 * is confirmed through the PIN screen (3), after which an easypayment request uses the transaction
 * id kept in purchaseResponse and the activity finishes.
 */
package com.kb.tikkio.features.store;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.auth.PinActivity;
import com.kb.tikkio.features.payment.ConfirmPurchaseDialog;
import com.kb.tikkio.features.payment.PurchaseListener;
import com.kb.tikkio.features.payment.WebViewActivity;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontTextView;
import com.kb.tikkio.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements StringRequester.Callback, PurchaseListener, StoreAdapter.InfoListener, StoreAdapter.QuantityListener {

    /**
     * Category rows shown by the adapter; buildCartJson casts every element to CategoryItem. The
     * whole list is replaced when the events response arrives.
     */
    private List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> cartItems;
    private CustomFontTextView titleText;
    private CustomFontTextView sumText;
    private FrameLayout purchaseButton;
    private CustomFontTextView emptyText;
    private RecyclerView recyclerView;
    /**
     * Shared by showProcessingDialog and showProgressDialog; each hides the previous dialog before
     * creating its replacement.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so a new quick-checkout dialog replaces the old one and so onDestroy can dismiss it.
     */
    private ConfirmPurchaseDialog quickCheckoutDialog;
    /**
     * Raw purchase response kept for quick checkout; onActivityResult reads its transaction_id
     * after the PIN screen returns OK. Cleared at the start of each purchase response.
     */
    private String purchaseResponse;
    /**
     * Running total in the same integer units as TicketItem prices, changed only through addToSum.
     */
    private int sum;

    private TextView homeLabel;
    private TextView walletLabel;
    private TextView bookmarksLabel;
    private TextView profileLabel;

    /**
     * Labels are shown only when the navbar-text preference is unset. Each tab finishes this
     * activity with its own result code, 14 to 17, so the caller can tell which tab was chosen.
     */
    private void bindNavigation() {
        homeLabel = (TextView) findViewById(R.id.text_home);
        assert homeLabel != null;
        walletLabel = (TextView) findViewById(R.id.text_wallet);
        assert walletLabel != null;
        bookmarksLabel = (TextView) findViewById(R.id.text_bookmarks);
        assert bookmarksLabel != null;
        profileLabel = (TextView) findViewById(R.id.text_profile);
        assert profileLabel != null;

        // Only the preference's presence is checked; its value is not read.
        if (!Prefs.hasValue(Strings.getString(R.string.prefs_settings_navbar_text))) {
            homeLabel.setVisibility(View.VISIBLE);
            walletLabel.setVisibility(View.VISIBLE);
            bookmarksLabel.setVisibility(View.VISIBLE);
            profileLabel.setVisibility(View.VISIBLE);
        } else {
            homeLabel.setVisibility(View.GONE);
            walletLabel.setVisibility(View.GONE);
            bookmarksLabel.setVisibility(View.GONE);
            profileLabel.setVisibility(View.GONE);
        }

        LinearLayout home = (LinearLayout) findViewById(R.id.home);
        assert home != null;
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(14);
                finish();
            }
        });

        LinearLayout ticket = (LinearLayout) findViewById(R.id.ticket);
        assert ticket != null;
        ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(15);
                finish();
            }
        });

        LinearLayout bookmark = (LinearLayout) findViewById(R.id.bookmark);
        assert bookmark != null;
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(16);
                finish();
            }
        });

        LinearLayout profile = (LinearLayout) findViewById(R.id.profile);
        assert profile != null;
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(17);
                finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        bindNavigation();

        emptyText = (CustomFontTextView) findViewById(R.id.text);

        cartItems = new ArrayList<>();

        final Intent intent = getIntent();

        // The event id from the starting intent selects the catalogue, and the response comes back
        // to onResponse under requestid_events_get. The intent must carry extras, since
        // getExtras() is used without a check.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("event_id", intent.getExtras().getString("event_id"));
        new StringRequester(this, Strings.getString(R.string.http_events_get_post), Strings.getString(R.string.requestid_events_get), ApiConfig.getHeaders(), parameters);

        titleText = (CustomFontTextView) findViewById(R.id.title);
        assert titleText != null;
        titleText.setText(intent.getExtras().getString("title"));

        purchaseButton = (FrameLayout) findViewById(R.id.button_confirm_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled on click so a second tap cannot send a second purchase request. It is
                // enabled again in onResume, showQuickCheckout or when the purchase fails.
                purchaseButton.setEnabled(false);

                try {
                    // Only items with a positive quantity end up in the cart JSON.
                    JSONObject cart = buildCartJson(cartItems);
                    Log.v("cart (seatmap)", cart.toString());
                    // Any seatmap ticket sends the whole cart through seat selection first; the
                    // purchase is then posted from onActivityResult together with the session id.
                    if (hasSeatmapTickets(cart)){
                        startSeatmapActivity(intent.getExtras().getString("event_id"), cart);
                    }
                    else{
                        // Without seatmap tickets the items are posted right away, and the
                        // response arrives under requestid_cart_purchase.
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("items", buildItemsJson(cart).toString());
                        new StringRequester(view.getContext(), Strings.getString(R.string.http_cart_purchase_post), Strings.getString(R.string.requestid_cart_purchase), ApiConfig.getHeaders(), parameters);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        sumText = (CustomFontTextView) findViewById(R.id.sum_text);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        assert recyclerView != null;
        recyclerView.setNestedScrollingEnabled(false);
        // Starts with the empty list so the view has an adapter before the events response
        // replaces it.
        recyclerView.setAdapter(new StoreAdapter(this, cartItems));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Context.getDrawable(int) exists only from Lollipop on; older versions go through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getDrawable(R.drawable.divider_horizontal)));
        } else {
            recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_horizontal)));
        }
    }

    /**
     * The number of seats to pick is the summed quantity of tickets with seatmap 1; seat selection
     * is then opened under request code 4. Example: tickets with quantity 2 (seatmap 1) and
     * quantity 3 (seatmap 0) give a quantity of 2.
     */
    private void startSeatmapActivity(String eventId, JSONObject cart) throws JSONException {

        JSONArray tickets = cart.getJSONArray("tickets");
        int seatmapQuantity = 0;

        for (int i=0; i<tickets.length(); i++){
            if (tickets.getJSONObject(i).has("seatmap") && tickets.getJSONObject(i).getInt("seatmap")==1){
                seatmapQuantity += tickets.getJSONObject(i).getInt("quantity");
            }
        }

        Intent intent = new Intent(this, SeatmapActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("quantity", seatmapQuantity);
        startActivityForResult(intent, 4);
    }

    /**
     * Stops at the first ticket with seatmap 1. Only the tickets array is checked, because
     * buildCartJson writes seatmap only for tickets.
     */
    private boolean hasSeatmapTickets(JSONObject cart) throws JSONException {
        boolean hasSeatmap = false;
        JSONArray tickets = cart.getJSONArray("tickets");
        for (int i=0; i<tickets.length(); i++){
            if (tickets.getJSONObject(i).getInt("seatmap") == 1) {
                hasSeatmap = true;
                break;
            }
        }
        return hasSeatmap;
    }

    /**
     * Flattens tickets and then products into one object keyed by position, using the current size
     * as the next key. Example: two tickets and one product give keys "0" and "1" for the tickets
     * and "2" for the product. Ids are parsed to int, and quantities are read back as strings.
     */
    private JSONObject buildItemsJson(JSONObject cart) throws JSONException {
        JSONObject items = new JSONObject();
        JSONArray tickets = cart.getJSONArray("tickets");
        JSONArray products = cart.getJSONArray("products");
        for (int i=0; i<tickets.length(); i++){
            JSONObject temp = new JSONObject()
                    .put("ticket_id", Integer.parseInt(tickets.getJSONObject(i).getString("ticket_id")))
                    .put("quantity", tickets.getJSONObject(i).getString("quantity"));
            items.put(items.length() + "", temp);
        }
        for (int i=0; i<products.length(); i++){
            JSONObject temp = new JSONObject()
                    .put("product_id", Integer.parseInt(products.getJSONObject(i).getString("product_id")))
                    .put("quantity", products.getJSONObject(i).getString("quantity"));
            items.put(items.length() + "", temp);
        }
        return items;
    }

    @Override
    protected void onPause() {
        // Disabled while the activity is not in the foreground.
        purchaseButton.setEnabled(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Two screen views are sent: a generic store view, then one named after the event title.
        Tracker tracker = ((TikkioApplication) getApplication()).getTracker();
        if (tracker != null) {
            tracker.setScreenName("StoreActivity:Store");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

            tracker.setScreenName("StoreActivity:" + titleText.getText());
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

        // Every return to the foreground enables purchasing again, including returns from seat
        // selection, extra fields, the web view or the PIN screen.
        purchaseButton.setEnabled(true);
    }

    @Override
    public void onQuantityChanged(int priceDelta) {
        addToSum(priceDelta);
        updatePurchaseButton();
    }

    /**
     * Example: a sum of 100 plus a 250 ticket gives 350, shown as "350,-"; a later -250 brings it
     * back to 100.
     */
    private void addToSum(int amount) {
        sum += amount;
        sumText.setText(sum + ",-");
    }

    /**
     * Builds {tickets: [...], products: [...]} from items with a quantity above zero. A category
     * counts as tickets when its name matches the tickets string, ignoring case, and its items
     * also carry seatmap and extra_fields. Items of every other category go to products with id,
     * quantity, name and price. Both arrays are always present, and either may be empty.
     */
    private static JSONObject buildCartJson(List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> cart) throws JSONException {
        JSONObject cartJson = new JSONObject();

        JSONArray ticketsJson = new JSONArray();
        JSONArray productsJson = new JSONArray();

        for (com.bignerdranch.expandablerecyclerview.Model.ParentListItem listItem : cart) {
            CategoryItem categoryItem = (CategoryItem) listItem;
            for (TicketItem ticketItem : categoryItem.getChildItemList()) {

                if (categoryItem.getName().toLowerCase().equals(Strings.getString(R.string.tickets).toLowerCase())) {
                    if (ticketItem.getQuantity() > 0) {
                        JSONObject ticketsObj = new JSONObject()
                                .put("ticket_id", ticketItem.getId())
                                .put("quantity", ticketItem.getQuantity())
                                .put("name", ticketItem.getTitle())
                                .put("price", ticketItem.getPrice())
                                .put("seatmap", ticketItem.getSeatmap())
                                .put("extra_fields", ticketItem.getExtraFields());
                        ticketsJson.put(ticketsObj);
                    }
                } else {
                    if (ticketItem.getQuantity() > 0) {
                        JSONObject productsObj = new JSONObject()
                                .put("product_id", ticketItem.getId())
                                .put("quantity", ticketItem.getQuantity())
                                .put("name", ticketItem.getTitle())
                                .put("price", ticketItem.getPrice());
                        productsJson.put(productsObj);
                    }
                }
            }
        }

        cartJson.put("tickets", ticketsJson);
        cartJson.put("products", productsJson);

        return cartJson;
    }

    /**
     * True as soon as any ticket in the rebuilt cart has a nonzero extra_fields; the purchase
     * response then goes through ExtraFieldsActivity instead of checkout.
     */
    public boolean hasExtraFieldTickets(List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> cart) throws JSONException {
        JSONObject cartJson = buildCartJson(cart);
        boolean hasExtraFieldTicket = false;
        JSONArray tickets = cartJson.getJSONArray("tickets");
        for (int i=0; i<tickets.length(); i++){
            if (tickets.getJSONObject(i).has("extra_fields") && tickets.getJSONObject(i).getInt("extra_fields")!=0){
                hasExtraFieldTicket = true;
                break;
            }
        }
        return hasExtraFieldTicket;
    }

    /**
     * Hides any open progress dialog first, then builds a fresh non-cancelable one; runOnUiThread
     * lets callers on other threads use it.
     */
    public void showProcessingDialog() {
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(StoreActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(Strings.getString(R.string.payment_is_being_processed));
                progressDialog.show();
            }
        });
    }

    /**
     * Same as showProcessingDialog, but shows the caller's message.
     */
    public void showProgressDialog(final String message) {
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(StoreActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void updatePurchaseButton() {

        try {
            // Visible when the cart has at least one ticket or product with a positive quantity,
            // otherwise gone; showQuickCheckout opens its dialog only while the button is visible.
            if ((buildCartJson(cartItems) != null && buildCartJson(cartItems).getJSONArray("tickets").length() > 0) || buildCartJson(cartItems).getJSONArray("products").length() > 0) {
                purchaseButton.setVisibility(View.VISIBLE);
            } else {
                purchaseButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the blocking dialog per request: a processing message for easypayment, a please-wait
     * message for purchase, and none for the events request.
     */
    @Override
    public void onStart(String requestId) {
        if (requestId.equals(Strings.getString(R.string.requestid_cart_easypayment))) {
            showProcessingDialog();
        } else if (requestId.equals(Strings.getString(R.string.requestid_cart_purchase))) {
            showProgressDialog(getString(R.string.please_wait));
        }
    }

    @Override
    public void onResponse(String requestId, String response) {
        if (requestId.equals(Strings.getString(R.string.requestid_events_get))) {
            try {
                // Replaces both the list and the adapter so the new adapter reads the parsed
                // categories. An empty result shows the empty-state text.
                cartItems = DataHelper.parseTickets(response);
                recyclerView.setAdapter(new StoreAdapter(this, cartItems));
                if(cartItems.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_cart_purchase))) {
            // Cleared so that only a quick-checkout response below can set it for the PIN step.
            purchaseResponse = null;
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Extra fields take precedence over quick checkout and the web view;
                // ExtraFieldsActivity returns the response to branch on under request code 5.
                if (hasExtraFieldTickets(cartItems)){
                    openExtraFields(response);
                } else{
                    if (jsonObject.has("quickCheckout") && jsonObject.getInt("quickCheckout") == 1) {
                        purchaseResponse = response;
                        showQuickCheckout();
                    } else if (jsonObject.has("url")) {
                        openPurchaseWebView(response);
                    } else {
                        // When the response has neither quickCheckout nor url, a short toast is
                        // shown, Bugsnag is notified and the button is enabled again so the user
                        // can retry.
                        Toast.makeText(this, "Kommunikasjonsproblem", Toast.LENGTH_SHORT).show();
                        NullPointerException exception = new NullPointerException("'cart/purchase' request succeeded, but result is null");
                        Bugsnag.notify(exception);
                        purchaseButton.setEnabled(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hideProgressDialog();
        } else if (requestId.equals(Strings.getString(R.string.requestid_cart_easypayment))) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A parse failure leaves jsonObject null and counts as a failed payment; only a
                // payment value of success shows the completed toast.
                if (jsonObject == null || !jsonObject.has("payment") || !jsonObject.getString("payment").equals("success")) {
                    showPurchaseError();
                } else {
                    Toast.makeText(this, Strings.getString(R.string.purchase_completed), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                showPurchaseError();
                e.printStackTrace();
            }

            hideProgressDialog();

            // The activity closes after any easypayment response, whether it succeeded or not.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing an open dialog before the activity is destroyed keeps its window from
        // leaking.
        if (quickCheckoutDialog != null) {
            quickCheckoutDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onError(String requestId, VolleyError volleyError) {
        // Only easypayment failures show a message. A failed purchase request enables the button
        // again, so the user can retry. Other failed requests just close the progress dialog.
        if (requestId.equals(Strings.getString(R.string.requestid_cart_easypayment))) {
            showPurchaseError();
        } else if (requestId.equals(Strings.getString(R.string.requestid_cart_purchase))) {
            purchaseButton.setEnabled(true);
        }

        hideProgressDialog();
    }

    private void showPurchaseError() {
        Toast.makeText(this, Strings.getString(R.string.an_error_occurred_when_completing_purchase), Toast.LENGTH_LONG).show();
    }

    /**
     * Passes the transaction id, the rebuilt cart and the raw response. The activity hands back a
     * result string, which is handled under request code 5.
     */
    private void openExtraFields(String response) throws JSONException {
        JSONObject cart = buildCartJson(cartItems);
        Intent intent = new Intent(this, ExtraFieldsActivity.class);
        intent.putExtra("transaction_id", new JSONObject(response).getInt("transaction_id"));
        intent.putExtra("cart", cart.toString());
        intent.putExtra("result", response);
        startActivityForResult(intent, 5);
    }

    /**
     * Enables purchasing again, then shows ConfirmPurchaseDialog only if the button is visible,
     * replacing any earlier dialog. Confirmation arrives in onConfirm.
     */
    private void showQuickCheckout() throws JSONException {
        purchaseButton.setEnabled(true);
        if (purchaseButton.getVisibility() == View.VISIBLE) {
            if (quickCheckoutDialog != null) {
                quickCheckoutDialog.dismiss();
            }

            quickCheckoutDialog = new ConfirmPurchaseDialog(this, buildCartJson(cartItems), purchaseResponse);
            quickCheckoutDialog.show();
        }
    }

    private void openPurchaseWebView(String response) {
        startWebViewActivity(response);
    }

    /**
     * Request code 2 is passed both as an extra and to startActivityForResult; an OK result
     * finishes this activity.
     */
    private void startWebViewActivity(String response) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("requestCode", 2);
        intent.putExtra("result", response);
        startActivityForResult(intent, 2);
    }

    /**
     * Called when the quick-checkout dialog is confirmed. The PIN screen must return OK before the
     * payment is sent.
     */
    @Override
    public void onConfirm() {
        openPinScreen();
    }

    private void openPinScreen() {
        Intent intent = new Intent(this, PinActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Dispatches by request code. 3 (PIN OK) sends easypayment, 2 (web view OK) finishes, 4 (seat
     * selection OK) posts the purchase with its session id, and 5 (extra fields OK) branches on
     * the returned response. Other codes and non-OK results do nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3 && resultCode == RESULT_OK) {
            try {
                // purchaseResponse is set only on the quick-checkout path, which is the only path
                // that leads to the PIN screen.
                JSONObject responseJson = new JSONObject(purchaseResponse);

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("transaction_id", String.valueOf(responseJson.getInt("transaction_id")));
                new StringRequester(this, Strings.getString(R.string.http_cart_easypayment_post), Strings.getString(R.string.requestid_cart_easypayment), ApiConfig.getHeaders(), parameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            try {
                JSONObject cart = buildCartJson(cartItems);
                HashMap<String, String> parameters = new HashMap<>();
                Log.v("cart", cart.toString());
                String items = buildItemsJson(cart).toString();
                Log.v("items", items);
                parameters.put("items", items);
                // data must carry a sessionId extra returned by seat selection.
                parameters.put("session_id", data.getExtras().getString("sessionId"));
                new StringRequester(this, Strings.getString(R.string.http_cart_purchase_post), Strings.getString(R.string.requestid_cart_purchase), ApiConfig.getHeaders(), parameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (requestCode == 5 && resultCode == RESULT_OK) {
            try {
                String response = data.getExtras().getString("result");
                JSONObject jsonObject = new JSONObject(response);
                // Same three-way branch as the purchase response in onResponse. onResume, which
                // runs right after this callback, enables the button again.
                if (jsonObject.has("quickCheckout") && jsonObject.getInt("quickCheckout") == 1) {
                    purchaseResponse = response;
                    showQuickCheckout();
                } else if (jsonObject.has("url")) {
                    openPurchaseWebView(response);
                } else {
                    Toast.makeText(this, "Kommunikasjonsproblem", Toast.LENGTH_SHORT).show();
                    NullPointerException exception = new NullPointerException("'cart/purchase' request succeeded, but result is null");
                    Bugsnag.notify(exception);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showChildInfo(String info) {
        new ChildInfoDialog(this, info).show();
    }
}
