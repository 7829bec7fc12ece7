/*
 * Keeps the PIN state in preferences: a JSON map from user token to a PBKDF2 hash of that user's
 * PIN, plus a try counter and a being-checked flag. savePin and verifyPin both salt with the
 * current token, so a PIN verifies only while the same token is stored. Without a stored token,
 * the token reads as a fixed placeholder, which then serves as both map key and salt. clearPinData
 * removes the profile, token and try counter but leaves the PIN map.
 */
package com.kb.tikkio.features.auth;

import android.util.Base64;

import com.kb.tikkio.R;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All PINs live in one JSON object under prefs_pin, keyed by user token, so each token keeps its
 * own PIN. Only a salted hash of each PIN is stored.
 */
public class PinStorage {
    public static void clearPinData() {
        Prefs.remove(Strings.getString(R.string.prefs_user_name));
        Prefs.remove(Strings.getString(R.string.prefs_user_email));
        Prefs.remove(Strings.getString(R.string.prefs_user_phone));
        Prefs.remove(Strings.getString(R.string.prefs_user_token));
        Prefs.remove(Strings.getString(R.string.prefs_user_card));
        Prefs.remove(Strings.getString(R.string.prefs_user_qr));
        Prefs.remove(Strings.getString(R.string.prefs_selected_browse_type));
        Prefs.remove(Strings.getString(R.string.prefs_user_connections));
        Prefs.remove(Strings.getString(R.string.prefs_pin_tries));
    }

    /**
     * Returns true only when a PIN is stored for the current token and the given PIN hashes to it.
     * A match clears the try counter; a mismatch leaves it untouched.
     */
    public static boolean verifyPin(String pin) {
        try {
            // A PIN that an earlier version stored in plain text is stored hashed on its first match.
            if (hasPin() && pin.equals(getStoredPin())) {
                savePin(pin);
            }
            if (hasPin() && hashPin(pin).equals(getStoredPin())) {
                Prefs.remove(Strings.getString(R.string.prefs_pin_tries));
                return true;
            } else {
                return false;
            }
        } catch (JSONException error) {
            // A corrupt PIN map is reported as a failed check, not an exception.
            error.printStackTrace();
        }

        return false;
    }

    public static void savePin(String pin) {
        // Merges into the existing map, so other tokens' PINs survive and an earlier entry for
        // this token is overwritten.
        final String userToken = getUserToken();
        final JSONObject jobj = loadPinJson();

        try {
            jobj.put(userToken, hashPin(pin));
        } catch (JSONException error) {
            error.printStackTrace();
        }

        Prefs.putString(Strings.getString(R.string.prefs_pin), jobj.toString());
    }

    /**
     * PBKDF2 of the PIN, salted with the user token, in Base64.
     */
    private static String hashPin(String pin) {
        try {
            // 10000 PBKDF2-HMAC-SHA1 iterations yield 256 bits, which is 32 bytes; Base64 without
            // line breaks turns them into a 44-character string.
            final PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), getUserToken().getBytes("UTF-8"), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException error) {
            // Both failures are rethrown unchecked, so callers need not handle them.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Falls back to an empty object when nothing is stored or the text is not valid JSON. A later
     * savePin then replaces unparsable data with a map holding only the current entry.
     */
    private static JSONObject loadPinJson() {
        if (Prefs.hasValue(Strings.getString(R.string.prefs_pin))) {
            try {
                return new JSONObject(Prefs.getStringOrNull(Strings.getString(R.string.prefs_pin)));
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        return new JSONObject();
    }

    public static boolean hasPin() {
        boolean hasPin = false;

        if (hasUserToken()) {
            final String userToken = getUserToken();
            final JSONObject jobj = loadPinJson();

            hasPin = jobj.has(userToken);
        }

        return hasPin;
    }

    /**
     * Unlike loadPinJson, it parses the stored text itself and lets JSONException reach verifyPin.
     * Without a token or an entry, it returns a fixed placeholder.
     */
    private static String getStoredPin() throws JSONException {
        if (hasUserToken()) {
            final String userToken = getUserToken();

            if (Prefs.hasValue(Strings.getString(R.string.prefs_pin))) {
                final JSONObject jobj = new JSONObject(Prefs.getStringOrNull(Strings.getString(R.string.prefs_pin)));

                if (hasPin()) {
                    return jobj.getString(userToken);
                }
            }
        }

        return "nope!";
    }

    public static boolean hasUserToken() {
        return Prefs.hasValue(Strings.getString(R.string.prefs_user_token));
    }

    public static String getUserToken() {
        final String userToken;

        if (hasUserToken()) {
            userToken = Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_token));
        } else {
            userToken = "nope!";
        }

        return userToken;
    }

    public static boolean hasPinForUser() {
        return hasUserToken() && hasPin();
    }

    /** Generate an alphanumeric string from [0-9A-Za-z] of length {@param length} */
    public static String generateRandomString(int length) {
        // Each character is drawn uniformly from the 62 symbols, so length 24 gives 24 such
        // characters and length 0 gives an empty string.
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);

        String abc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < length; i++)
            sb.append(abc.charAt(secureRandom.nextInt(abc.length())));
        return sb.toString();
    }

    /**
     * Only the presence of the key matters; isPinBeingChecked ignores the stored value.
     */
    public static void setPinBeingChecked(boolean pinBeingChecked) {
        if (pinBeingChecked) {
            Prefs.putString(Strings.getString(R.string.prefs_pin_is_being_checked), "1");
        } else {
            Prefs.remove(Strings.getString(R.string.prefs_pin_is_being_checked));
        }
    }

    public static boolean isPinBeingChecked() {
        return Prefs.hasValue(Strings.getString(R.string.prefs_pin_is_being_checked));
    }
}
