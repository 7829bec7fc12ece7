// Stand-in for the Facebook SDK (sign-in service): signs in the account a run or test has set.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Signs in to Facebook. Signing in returns the account set with setAccount, or is cancelled when
 * none is set. The result reaches the activity's onActivityResult later on the main thread, as
 * the SDK's sign-in screen would return it.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static AccessToken account;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Set the Facebook account that signing in returns. A null token clears it.
     *
     * @param token  access token, which the API server maps to a user
     * @param userId Facebook user id
     * @param name   name the /me request answers
     * @param email  email the /me request answers, or null for none
     */
    public static void setAccount(String token, String userId, String name, String email) {
        account = token == null ? null : new AccessToken(token, userId, name, email);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /**
     * No session outlives a sign-in here, so there is nothing to drop.
     */
    public void logOut() {
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        // The permissions are ignored and no sign-in screen starts; the result is posted straight
        // into the activity's onActivityResult, where the SDK starts its own activity and returns
        // through it.
        final AccessToken token = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent().putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, token);
                try {
                    // onActivityResult is protected; the SDK's sign-in screen returns through it.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, CallbackManager.LOGIN_REQUEST_CODE,
                            token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
