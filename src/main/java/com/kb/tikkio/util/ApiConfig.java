/*
 * Stores the fields of an authorization response in shared preferences. It also builds the headers
 * for authorized API requests, reading the token through PinStorage.
 */
package com.kb.tikkio.util;

import static com.kb.tikkio.util.Strings.getString;

import com.kb.tikkio.R;
import com.kb.tikkio.features.auth.PinStorage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration for interecting with api.
 */
public class ApiConfig {

    /**
     * Parse and save the authorization response to preferences
     *
     * @param response response to parse
     * @throws JSONException when the response cannot be parsed
     */
    public static void saveUserAuth(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        // Each putString commits at once. If a later required field is missing, getString throws
        // partway through, and the fields before it stay saved.
        Prefs.putString(getString(R.string.prefs_user_name), object.getString(getString(R.string.json_auth_name)));
        Prefs.putString(getString(R.string.prefs_user_email), object.getString(getString(R.string.json_auth_email)));

        // The phone is kept only when it is present and is not the text null, which getString
        // returns for a JSON null. Otherwise any stored phone is left as it was.
        if (object.has(getString(R.string.json_auth_phone))
                && !object.getString(getString(R.string.json_auth_phone)).equals("null")) {
            Prefs.putString(getString(R.string.prefs_user_phone),
                    object.getString(getString(R.string.json_auth_phone)));
        }

        Prefs.putString(getString(R.string.prefs_user_token),
                object.getString(getString(R.string.json_auth_user_key)));

        if (object.has(getString(R.string.json_auth_masked_pan))
                && !object.getString(getString(R.string.json_auth_masked_pan)).equals("null")) {
            Prefs.putString(getString(R.string.prefs_user_card),
                    object.getString(getString(R.string.json_auth_masked_pan)));
        } else {
            // Removing the card when it is absent stops a previous login's card from staying in
            // preferences.
            Prefs.remove(getString(R.string.prefs_user_card));
        }
        Prefs.putString(getString(R.string.prefs_user_qr),
                object.getString(getString(R.string.json_auth_user_qr)));
        // The connections object is stored as its JSON text.
        Prefs.putString(getString(R.string.prefs_user_connections),
                object.getJSONObject(getString(R.string.json_auth_user_connections)).toString());
    }

    /**
     * Build headers for authorized access to API
     *
     * @return hashmap of headers
     */
    public static HashMap<String, String> getHeaders() {
        // Each call builds a new map, so a caller can add headers without affecting other
        // requests.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-API-Token", PinStorage.getUserToken());
        headers.put("X-App-Version", "Android 2.3.1");
        headers.put("X-App-Locale", getString(R.string.language_code));
        return headers;
    }
}
