/*
 * Sends one form-encoded string request to the configured base URL as soon as it is constructed: a
 * POST when params are given, a GET otherwise. The passed Context must implement Callback; onStart
 * fires synchronously, and onResponse or onError fires later, each with the caller's tag. Errors
 * also raise a toast chosen by error type, and server errors show the error field of a JSON body.
 * Requests share RequestManager's queue, skip the cache and use a fixed timeout.
 */
package com.kb.tikkio.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kb.tikkio.R;
import com.kb.tikkio.app.ContextHolder;
import com.kb.tikkio.util.Strings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringRequester {

	public interface Callback {
		public void onStart(String tag);
		public void onError(String tag, VolleyError error);
		public void onResponse(String tag, String response);
	}

	/**
	 * POST variant: params become the form body through getParams below.
	 */
	public StringRequester(Context context, String endpoint, String tag, HashMap<String, String> headers, HashMap<String, String> params) {

		send(context, endpoint, tag, Method.POST, headers, params);
	}

	/**
	 * GET variant: params is null, so no body is sent.
	 */
	public StringRequester(Context context, String endpoint, String tag, HashMap<String, String> headers) {

		send(context, endpoint, tag, Method.GET, headers, null);
	}

	private void send(Context context, String endpoint, String tag, int method, HashMap<String, String> headers, HashMap<String, String> params) {
		final Callback callback = (Callback) context;//the context must implement Callback
		// This runs inside the constructor, before the request is queued, so the caller sees
		// onStart even if queuing fails afterwards.
		callback.onStart(tag);
		
		StringRequest request = new StringRequest(method, Strings.getString(R.string.http_base)+endpoint,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.v("response", response);

						callback.onResponse(tag, response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						error.printStackTrace();

						callback.onError(tag, error);

						if (error instanceof ServerError) {
							String errorMessage = "Error in error";
							try {
								errorMessage = new String( error.networkResponse.data );
								// The server message is read from the error key here, not
								// errorMessage as in JsonRequester; a non-JSON body gives the
								// malformed-JSON toast followed by a toast of the raw body.
								errorMessage = new JSONObject( errorMessage ).getString("error");
							} 
							catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.malformed_json_error), Toast.LENGTH_SHORT).show();
							}
							Toast.makeText(ContextHolder.getInstance().getContext(), errorMessage, Toast.LENGTH_SHORT).show();
						}
						else if (error instanceof NoConnectionError) {
							// NoConnectionError extends NetworkError in Volley, so this branch
							// must come before the NetworkError check.
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
						}   else if (error instanceof AuthFailureError) {
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.auth_error), Toast.LENGTH_SHORT).show();
						}   else if (error instanceof ParseError) {
							// Unlike JsonRequester, parse errors are reported to the user here.
							Toast.makeText(ContextHolder.getInstance().getContext(), Strings.getString(R.string.parse_error), Toast.LENGTH_SHORT).show();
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
				// Matches the key=value form encoding that Volley applies to the map returned by
				// getParams.
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				if (headers != null) {
					// Non-null headers replace Volley's defaults instead of being merged with
					// them.
					return headers;
				} else {
					return super.getHeaders();
				}
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> result;
				if (params == null) {
					// Volley's default here is null, which means no body; this is the GET path.
					result = super.getParams();
				} else {
					Log.v("params", params.toString());
					result = params;
				}

				return result;
			}
		};

		// Fetching the queue also clears its response cache before this request is added.
		RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
		request.setShouldCache(false);

		request.setRetryPolicy(new DefaultRetryPolicy(30000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));//30 s timeout, no retries
		requestQueue.add(request);
	}

}
