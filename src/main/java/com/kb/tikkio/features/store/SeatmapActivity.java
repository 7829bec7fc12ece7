/*
 * Shows a web seat map for an event and hands the chosen seat session back to the caller. The page
 * URL is built from the "eventId" and "quantity" launch extras. Script in the page reports a
 * session id through a bridge object exposed as "Android", which stores it in the sessionId field.
 * The submit button returns that id with RESULT_OK, or shows a toast and stays open while no
 * non-empty id has arrived.
 */
package com.kb.tikkio.features.store;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;

public class SeatmapActivity extends BaseActivity {

	private WebView webView;
	// Written on the WebView's bridge thread and read on the UI thread.
	private volatile String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seatmap);

		CustomFontButton submitButton = (CustomFontButton) findViewById(R.id.submit_button);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null id and an empty id both count as no selection yet.
				if (sessionId != null && !sessionId.equals("")) {
					Intent intent = new Intent();
					intent.putExtra("sessionId", sessionId);
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					Toast.makeText(SeatmapActivity.this, "Noe gikk galt, gå tilbake og prøv på nytt", Toast.LENGTH_SHORT).show();
				}

			}
		});

		webView = (WebView)findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);
		// "Android" is the global name page script uses to reach SessionBridge.
		webView.addJavascriptInterface(new SessionBridge(), "Android");
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so the seat map does not show over such
				// a connection.
				handler.cancel();
			}


		});

		Bundle extras = getIntent().getExtras();
		// For example, eventId "abc" and quantity 2 give the base URL, then the seat map path,
		// then "abc/2".
		webView.loadUrl(Strings.getString(R.string.http_base) + Strings.getString(R.string.http_seatmap) + extras.getString("eventId") + "/" + extras.getInt("quantity"), ApiConfig.getHeaders());
	}

	@Override
	protected void onResume(){
		super.onResume();
		Tracker mTracker = ((TikkioApplication) this.getApplication()).getTracker();
		// With no tracker, no screen view is sent.
		if(mTracker != null){
			mTracker.setScreenName("SeatmapActivity:Seatmap");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	// Receives the seat selection session id from the seat map page
	public class SessionBridge {
		@JavascriptInterface
		public void setSessionId(String ssId) {
			sessionId = ssId;
		}
	}



}
