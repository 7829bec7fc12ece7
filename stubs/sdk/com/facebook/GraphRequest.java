// Stand-in for the Facebook SDK (sign-in service): the Graph API's /me request.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for the signed-in account's profile. It answers from the account the access token
 * belongs to: its id and the requested "fields" among name and email (name when none are given).
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answer on the main thread, after the caller has returned.
     */
    public void executeAsync() {
        final JSONObject object = new JSONObject();
        try {
            object.put("id", accessToken.getUserId());
            // Fields other than name and email are dropped, and the answer comes from the token
            // with no network call, where the SDK fetches the profile from the Graph API.
            for (String field : parameters.getString("fields", "name").split(",")) {
                if (field.equals("name")) {
                    object.put("name", accessToken.name);
                } else if (field.equals("email")) {
                    object.put("email", accessToken.email);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
