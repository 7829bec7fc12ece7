// Stand-in for the Facebook SDK (sign-in service): routes the sign-in activity result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Hands the sign-in result, which reaches the activity's onActivityResult, to the callback that
 * LoginManager registered.
 */
public class CallbackManager {
    /**
     * Request code of the sign-in result.
     */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    /**
     * Result extra holding the signed-in AccessToken.
     */
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.AccessToken";

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Keep the callback for sign-in results; a later one replaces it.
     */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /**
     * Deliver a sign-in result: onSuccess when it is RESULT_OK with a token, else onCancel.
     *
     * @return true if the result was a sign-in result this manager handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        AccessToken token = data == null ? null : (AccessToken) data.getSerializableExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            loginCallback.onSuccess(new LoginResult(token));
        } else {
            // A non-OK result or a missing token counts as a cancel; this stub never calls
            // onError, which the SDK uses for a failed sign-in.
            loginCallback.onCancel();
        }
        return true;
    }
}
