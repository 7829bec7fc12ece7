/*
 * Signs the user in either with email and password or with a Facebook access token. Both are sent
 * through StringRequester, whose results come back to this activity's onResponse and onError,
 * where they are told apart by request id. A successful email login saves the auth response and
 * opens PinActivity with a new PIN forced. A successful Facebook login saves it too, but opens
 * PinActivity only if a PIN is already stored. When PinActivity returns RESULT_OK under request
 * code 1, this activity finishes with RESULT_OK in turn. Every activity result is also passed to
 * the Facebook CallbackManager so the FacebookCallback registered in onCreate fires.
 */
package com.kb.tikkio.features.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.DimenUtils;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontEditText;
import com.kb.tikkio.views.LockableScrollView;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

public class LoginActivity extends BaseActivity implements StringRequester.Callback {

    /**
     * Created in onCreate and used by onActivityResult, so Facebook login results reach the
     * callback registered with mFbLoginManager.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onResume() {
        super.onResume();
        Tracker mTracker = ((TikkioApplication) getApplication()).getTracker();
        // The tracker can be null, and then no screen view is sent.
        if (mTracker != null) {
            mTracker.setScreenName("LoginActivity:Login");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_login);

        final LoginManager mFbLoginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();

        final LockableScrollView scrollView = (LockableScrollView) findViewById(R.id.scrollview);
        assert scrollView != null;
        final LinearLayout contentContainer = (LinearLayout) findViewById(R.id.content_container);
        assert contentContainer != null;
        final CustomFontEditText usernameEditText = (CustomFontEditText) findViewById(R.id.username_edittext);
        assert usernameEditText != null;
        final CustomFontEditText passwordEditText = (CustomFontEditText) findViewById(R.id.password_edittext);
        assert passwordEditText != null;
        CustomFontButton loginButton = (CustomFontButton) findViewById(R.id.login_button);
        assert loginButton != null;
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                // Only the email is trimmed; the password goes out exactly as typed, so leading or
                // trailing spaces stay part of it.
                params.put("email", usernameEditText.getText().toString().trim());
                params.put("password", passwordEditText.getText().toString());
                // The reply comes back to onResponse or onError tagged with requestid_user_auth.
                new StringRequester(v.getContext(), Strings.getString(R.string.http_user_auth_post),
                        Strings.getString(R.string.requestid_user_auth), null, params);
            }
        });

        mFbLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                HashMap<String, String> params = new HashMap<>();
                // The Facebook token is sent to the app's own server, and the reply is handled in
                // onResponse under requestid_user_authenticate_facebook.
                params.put("facebook_token", loginResult.getAccessToken().getToken());
                new StringRequester(LoginActivity.this, Strings.getString(R.string.http_user_authenticate_facebook),
                        Strings.getString(R.string.requestid_user_authenticate_facebook), null, params);
            }

            @Override
            public void onCancel() {
                Log.v("facebook login", "facebook login cancelled by user");
            }

            @Override
            public void onError(FacebookException error) {
                // Facebook errors are shown as a short toast with the SDK's message; a cancel is
                // only logged.
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        CustomFontButton facebookLoginButton = (CustomFontButton) findViewById(R.id.facebook_login_button);
        assert facebookLoginButton != null;
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out first drops any current Facebook access token, so each tap starts a
                // fresh login and produces a new token for onSuccess.
                mFbLoginManager.logOut();
                mFbLoginManager.logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
            }
        });

        final CustomFontButton forgotButton = (CustomFontButton) findViewById(R.id.forgot_button);
        assert forgotButton != null;
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The untrimmed username text is passed on to prefill the reset dialog.
                showForgotDialog(usernameEditText.getText().toString());
            }
        });
        final FrameLayout forgotContainer = (FrameLayout) findViewById(R.id.forgot_container);
        assert forgotContainer != null;
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass and pushes the forgot button toward the bottom
                        // by top padding. For example, with a scroll view 1200 px high, content
                        // 900 px, button 100 px and 16 dp at density 2 (32 px), the padding is
                        // 1200 - 1032 = 168 px.
                        forgotContainer.setPadding(0, scrollView.getHeight()
                                - (contentContainer.getHeight()
                                + forgotButton.getHeight()
                                + DimenUtils.dpToPx(16)), 0, 0);
                    }
                });
    }

    private void showForgotDialog(String username) {
        Tracker mTracker = ((TikkioApplication) getApplication()).getTracker();
        if (mTracker != null) {
            mTracker.setScreenName("ForgotDialog:Forgot Password");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        new ForgotPasswordDialog(this, username).show();
    }

    private void openPinScreen(boolean newUser) {
        // make sure user has entered pin code before used log in normally
        if (!newUser && !PinStorage.hasPin()) {
            Toast.makeText(this, "Logg inn på vanlig måte for å sette opp en PIN-kode først.",
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("forceNewPin", newUser);
            // Request code 1 is the one onActivityResult checks to finish this activity.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the PIN screen's result can finish this activity; other request codes just fall
        // through to the Facebook forwarding below.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                finishWithSuccess();
            }
        }
        // Forwarded for every request code, including 1, so the Facebook SDK sees all results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWithSuccess() {
        // An empty Intent is returned as the result data; the caller only gets RESULT_OK.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Nothing is shown while a request is in flight.
     */
    @Override
    public void onStart(String requestId) {

    }

    @Override
    public void onResponse(String requestId, String response) {
        // Each branch compares against a string resource id; a response whose id matches none of
        // the three is ignored.
        if (requestId.equals(Strings.getString(R.string.requestid_user_auth))) {
            try {
                ApiConfig.saveUserAuth(response);
                openPinScreen(true);
            } catch (JSONException e) {
                // If saveUserAuth cannot parse the response, the stack trace is printed and the
                // user stays on this screen with no message.
                e.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_user_forgot))) {
            // A password-reset reply only shows a confirmation toast.
            Toast.makeText(this, Strings.getString(R.string.email_is_being_sent),
                    Toast.LENGTH_SHORT).show();
        } else if (requestId.equals(Strings.getString(R.string.requestid_user_authenticate_facebook))) {
            try {
                ApiConfig.saveUserAuth(response);
                openPinScreen(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(String requestId, VolleyError error) {
        // Only a Facebook request that fails with AuthFailureError gets a message; every other
        // error is dropped silently here.
        if (requestId.equals(Strings.getString(R.string.requestid_user_authenticate_facebook)) &&
                error instanceof AuthFailureError) {
            Toast.makeText(this, Strings.getString(
                    R.string.facebook_account_is_not_connected_to_tikkio_comma_you_can_connect_them_in_the_profile_after_logging_in
            ), Toast.LENGTH_LONG).show();
        }
    }
}
