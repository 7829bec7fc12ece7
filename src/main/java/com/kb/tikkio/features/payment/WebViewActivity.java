/*
 * Runs one of two web flows chosen by the "requestCode" extra. For code 1 it asks the backend for
 * a card change page, loads the returned URL, and finishes with the transaction id once a loaded
 * page carries one. For code 2 it loads the payment URL from the "result" extra and posts a
 * capture request when a finished page reports responseCode OK. Backend replies arrive through
 * onResponse and onError, matched by request id, and both capture outcomes finish the activity
 * with RESULT_OK.
 */
package com.kb.tikkio.features.payment;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements StringRequester.Callback {
    private WebView webView;

    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Bundle.getInt returns 0 when the key is absent, which falls to the default case and
        // leaves the page blank.
        requestCode = bundle.getInt("requestCode");

        webView = (WebView) findViewById(R.id.webview);

        switch (requestCode) {
            case 1:
                // This only starts the request; the card change URL is loaded later in onResponse,
                // when the reply with this request id arrives.
                new StringRequester(this, Strings.getString(R.string.http_user_card_change),
                        Strings.getString(R.string.requestid_user_card_change),
                        ApiConfig.getHeaders());
                break;
            case 2:
                try {
                    JSONObject result = new JSONObject(getIntent().getStringExtra("result"));
                    loadPaymentUrl(result.getString("url"), result.getString("transaction_id"));
                } catch (JSONException e) {
                    Toast.makeText(WebViewActivity.this, Strings.getString(R.string.problems_with_loading_the_web_page), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        com.google.android.gms.analytics.Tracker tracker = ((TikkioApplication)getApplication()).getTracker();
        if ( tracker != null ) {
            // Any code other than 1 is reported as the no card screen, including the payment flow.
            tracker.setScreenName( "WebViewActivity:Web view-" + ( requestCode == 1 ? "change card" : "no card" ) );
            tracker.send( new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build() );
        }
    }

    private void loadPaymentUrl(String url, final String transactionId) {
        assert webView != null;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops loading any page whose certificate fails to verify instead of
                // showing it.
                handler.cancel();
            }

            // capture the payment once the page reports a successful transaction
            @Override
            public void onPageFinished(WebView webView, String url) {
                try {
                    Log.v("urlOnPageFinished", url);
                    Uri uri = Uri.parse(url);
                    Log.v("uriOnPageFinished", uri.toString());
                    // Extract query parameter
                    String myTransactionId = uri.getQueryParameter("transactionId");
                    // When the page URL has no transactionId, getQueryParameter returns null and
                    // handling ends in an exception that is caught and ignored below, so such
                    // pages do nothing.
                    Log.v("transActionId", myTransactionId);
                    if (!myTransactionId.isEmpty()) {
                        // Extract query parameter
                        String status = uri.getQueryParameter("responseCode");
                        Log.v("statusOnPageFinished", status);
                        // Only an OK response code triggers the capture post, using the id read
                        // from the page; any other code leaves the page open.
                        if (status.equals("OK")) {
                            Log.v("purchase status?", "purchase status returned OK");
                            HashMap<String, String> transactionPost = new HashMap<>();
                            transactionPost.put("transaction_id", myTransactionId);
                            new StringRequester(WebViewActivity.this,
                                    Strings.getString(R.string.http_cart_capture_post),
                                    Strings.getString(R.string.requestid_cart_capture),
                                    ApiConfig.getHeaders(),
                                    transactionPost);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        webView.loadUrl(url);
    }

    private void loadCardChangeUrl(String url) {
        assert webView != null;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // return the transaction id once the page carries one
            @Override
            public void onPageFinished(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                // Extract query parameter
                String transactionId = uri.getQueryParameter("transactionId");
                // Pages without a transactionId are ignored, so the activity stays open until a
                // loaded page carries one.
                if (transactionId != null) {
                    Intent intent = new Intent();
                    intent.putExtra("transaction_id", transactionId);
                    // The result must be set before finish so the caller receives the transaction
                    // id with RESULT_OK.
                    setResult(RESULT_OK, intent);
                    finishActivity(1);
                    finish();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onStart(String requestId) {

    }

    @Override
    public void onResponse(String requestId, String response) {
        // Replies are routed by request id: the card change reply supplies the page to load, and
        // the capture reply decides the purchase outcome.
        if (requestId.equals(Strings.getString(R.string.requestid_user_card_change))) {
            try {
                loadCardChangeUrl(new JSONObject(response).getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_cart_capture))) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Success needs a "payment" field equal to "success"; a reply that fails to parse
                // leaves jsonObj null and counts as a failed purchase.
                if (jsonObj != null && jsonObj.has("payment") && jsonObj.getString("payment").equals("success")) {
                    Toast.makeText(this, Strings.getString(R.string.payment_successful), Toast.LENGTH_SHORT).show();
                    // The masked card number is stored in preferences, with a fully masked
                    // placeholder used when the reply has none.
                    if (jsonObj.has("masked_pan")) {
                        Prefs.putString(Strings.getString(R.string.prefs_user_card), jsonObj.getString("masked_pan"));
                    } else {
                        Prefs.putString(Strings.getString(R.string.prefs_user_card), "**** **** **** ****");
                    }
                } else {
                    showPurchaseError();
                }
            } catch (JSONException je){
                showPurchaseError();
                je.printStackTrace();
            }
            // RESULT_OK is set whatever the outcome, so the caller learns of a failure only
            // through the toast shown here.
            setResult(RESULT_OK);
            finishActivity(2);
            finish();
        }
        Log.v("result", response);
    }

    private void showPurchaseError(){
        Toast.makeText(this, Strings.getString(R.string.an_error_occurred_when_completing_purchase), Toast.LENGTH_LONG).show();
    }

    /**
     * The requester has shown what failed. A failed capture ends like a declined one; a failed
     * card change closes the empty page.
     */
    @Override
    public void onError(String requestId, VolleyError error) {
        // Only a failed capture shows the error and sets RESULT_OK; any other failed request
        // finishes without setting a result.
        if (requestId.equals(Strings.getString(R.string.requestid_cart_capture))) {
            showPurchaseError();
            setResult(RESULT_OK);
        }
        finish();
    }
}
