/*
 * Sends one JSON request to the configured base URL as soon as it is constructed and reports
 * progress through a Callback that the passed Context must implement. onStart fires synchronously,
 * then Volley later calls onResponse or onError with the caller's tag, so concurrent requests can
 * be told apart. On error it also shows a toast chosen by error type, using the application
 * context from ContextHolder rather than the caller's. Requests go through RequestManager's shared
 * queue, uncached, with a fixed timeout.
 */
package com.kb.tikkio.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.kb.tikkio.R;
import com.kb.tikkio.app.ContextHolder;
import com.kb.tikkio.util.Strings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequester {

	public interface Callback {
		public void onStart(String tag);
		public void onError(String tag, VolleyError error);
		public void onResponse(String tag, String response);
	}

	private String baseUrl = Strings.getString(R.string.http_base);

	private static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

	public JsonRequester(Context context, String endpoint, String tag, HashMap<String, String> headers, JSONObject params) {
		if (params != null) {Log.v("params", params.toString());}

		send(context, baseUrl, endpoint, tag, headers, params);
	}

	private void send(Context context, String base, String endpoint, String tag, HashMap<String, String> headers, JSONObject params) {
		// A context that does not implement Callback fails here with ClassCastException, before
		// onStart runs or anything is queued.
		final Callback callback = (Callback) context;//the context must implement Callback
		callback.onStart(tag);
		

		// With null params, Volley's JsonObjectRequest issues a GET; otherwise it issues a POST
		// with params as the JSON body.
		JsonObjectRequest request = new JsonObjectRequest(base + endpoint, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						Log.v("response", response.toString());

						callback.onResponse(tag, response.toString());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();

						// The caller is notified before any toast, for every error type.
						callback.onError(tag, error);

						if (error instanceof ServerError) {
							String errorMessage = "Error in error";
							try {
								// If the body is not JSON or lacks errorMessage, the catch shows
								// the malformed-JSON toast while errorMessage keeps the raw body
								// text, so the toast below shows that text as a second message.
								errorMessage = new String( error.networkResponse.data );
								errorMessage = new JSONObject( errorMessage ).getString("errorMessage");
							} 
							catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.malformed_json_error), Toast.LENGTH_SHORT).show();
							}
							Toast.makeText(ContextHolder.getInstance().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
						}
						else if (error instanceof NoConnectionError) {
							// In Volley, NoConnectionError extends NetworkError, so this check
							// must stay ahead of the NetworkError branch or the generic network
							// message would be shown instead.
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
						}   else if (error instanceof AuthFailureError) {
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.auth_error), Toast.LENGTH_SHORT).show();
						}   else if (error instanceof ParseError) {
							// parse errors are not shown to the user
						}   else if (error instanceof NetworkError) {
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}   else if (error instanceof TimeoutError) {
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.timeout_error), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.unidentified_error), Toast.LENGTH_SHORT).show();
						}
					}
				})
		{
			@Override
			public String getBodyContentType() {
				return JSON_CONTENT_TYPE;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Non-null headers replace Volley's defaults entirely rather than being merged
				// with them.
				if (headers != null) {
					return headers;
				} else {
					return super.getHeaders();
				}
			}
		};
		

		// Fetching the queue also clears its response cache; see RequestManager.
		RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
		request.setShouldCache(false);

		request.setRetryPolicy(new DefaultRetryPolicy(30000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));//30 s timeout, no retries
		requestQueue.add(request);

	}
}
