/*
 * Shows a web form of extra fields for one transaction and returns to the caller once the form
 * reports success. onCreate reads "transaction_id" from the launch extras and loads base URL plus
 * custom-fields path plus that id, sending the API headers. After each page finishes loading, its
 * URL is checked for success=true. On a match, finishWithResult returns the launch "cart" JSON and
 * "result" string to the caller with RESULT_OK and closes the screen.
 */
package com.kb.tikkio.features.store;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra fields form page for a transaction.
 */
public class ExtraFieldsActivity extends BaseActivity {

	private WebView webView;

	/*-- Launch extras --*/

	private JSONObject getCartJson() {
		// The extras are read again on each call, and cart stays null when the "cart" string does
		// not parse as JSON.
		Bundle extras = getLaunchExtras();
		JSONObject cart = null;
		try {
			cart = new JSONObject(extras.getString("cart"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cart;
	}

	private int getTransactionId() {
		Bundle extras = getLaunchExtras();
		// Bundle.getInt gives 0 when the key is absent.
		return extras.getInt("transaction_id");
	}

	private Bundle getLaunchExtras() {
		Intent intent = getIntent();
		return intent.getExtras();
	}

	private void finishWithResult() {
		Log.v("extrafields", "success");

		Intent resultIntent = new Intent();

		// The cart is parsed and serialized again, so the caller gets the JSON text in its
		// serialized form, not the exact input string.
		resultIntent.putExtra("cart", getCartJson().toString());
		resultIntent.putExtra("result", getLaunchExtras().getString("result"));

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extra_fields);

		final int transactionId = getTransactionId();
		getCartJson();
		Log.wtf("transaction_id", transactionId + "");



		//web screen
		webView = (WebView)findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// cancel stops the load on any certificate error, so the form does not show over
				// such a connection.
				handler.cancel();
			}

			//check for url that finishes flow
			@Override
			public void onPageFinished (WebView view, String url) {
				super.onPageFinished(view, url);
				Uri uri = Uri.parse(url);
				// For example, ".../done?success=true" finishes the flow, while "success=false" or
				// a URL with no success parameter leaves the form open.
				if (uri.getQueryParameter("success") != null) {
					if (uri.getQueryParameter("success").equals("true")) {
						finishWithResult();
					}
				}

			}
		});


		// The transaction id is appended as is, so an id of 42 gives the base URL, then the
		// custom-fields path, then "42".
		webView.loadUrl(Strings.getString(R.string.http_base) + Strings.getString(R.string.http_custom_fields) + transactionId, ApiConfig.getHeaders());
	}

	@Override
	protected void onResume(){
		super.onResume();
		Tracker mTracker = ((TikkioApplication) this.getApplication()).getTracker();
		// The tracker may be null, in which case no screen view is sent; otherwise one is sent on
		// every resume.
		if(mTracker != null){
			mTracker.setScreenName("ExtraFieldsActivity:ExtraFields");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
