/*
 * Registers a new account either from a form or through Facebook, then sends the user to set a
 * PIN. Server requests go through StringRequester and return to onResponse, which dispatches on
 * the request id and chains the next step. The form path registers, saves the returned auth and
 * opens PinActivity. The Facebook path checks the token with the server, reads name and email from
 * the Graph API and registers with a random password. It then saves the auth, links the Facebook
 * token and opens PinActivity.
 */
package com.kb.tikkio.features.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.GraphResponse;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontEditText;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements StringRequester.Callback {
    /**
     * Receives Facebook login results; onActivityResult must forward every result to it.
     */
    private com.facebook.CallbackManager callbackManager;
    private String facebookUserId;
    /**
     * Set in the login callback and reused by the Graph request and the connect step, which both
     * run only after onSuccess.
     */
    private AccessToken accessToken;
    private CustomFontEditText nameEditText;
    private CustomFontEditText emailEditText;
    private CustomFontEditText emailRepeatEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_register);

        final LoginManager loginManager = LoginManager.getInstance();
        callbackManager = com.facebook.CallbackManager.Factory.create();

        nameEditText = (CustomFontEditText) findViewById(R.id.name_edittext);
        // Java assert statements run only when assertions are enabled for the runtime.
        assert (nameEditText != null);
        emailEditText = (CustomFontEditText) findViewById(R.id.email_edittext);
        assert (emailEditText != null);
        emailRepeatEditText = (CustomFontEditText) findViewById(R.id.email_repeat_edittext);
        assert (emailRepeatEditText != null);
        final CustomFontEditText phoneEditText = (CustomFontEditText) findViewById(R.id.phone_edittext);
        assert (phoneEditText != null);
        final CustomFontEditText passwordEditText = (CustomFontEditText) findViewById(R.id.password_edittext);
        assert (passwordEditText != null);

        loginManager.registerCallback(callbackManager, new com.facebook.FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Stores the token, then asks the server whether this Facebook account is already
                // linked. The answer arrives in onResponse under the check request id.
                final HashMap<String, String> params = new HashMap<>();

                facebookUserId = loginResult.getAccessToken().getUserId();
                accessToken = loginResult.getAccessToken();

                params.put("facebook_token", loginResult.getAccessToken().getToken());

                new StringRequester(RegisterActivity.this, Strings.getString(R.string.http_user_check_facebook), Strings.getString(R.string.requestid_user_check_facebook), null, params);
            }

            @Override
            public void onCancel() {
                Log.v("facebook login", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(RegisterActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        final CustomFontButton loginButton = (CustomFontButton) findViewById(R.id.facebook_login_button);
        assert (loginButton != null);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out first drops any cached Facebook session, so every tap starts a fresh
                // login asking for profile and email.
                loginManager.logOut();
                loginManager.logInWithReadPermissions(RegisterActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        final CustomFontButton createUserButton = (CustomFontButton) findViewById(R.id.create_user_button);
        assert (createUserButton != null);
        createUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order name, email, phone, password, and only the first
                // empty one is reported. Fields holding only spaces pass, since the check does not
                // trim them.
                if (!nameEditText.getText().toString().equals("")) {
                    if (!emailEditText.getText().toString().equals("")) {
                        if (!phoneEditText.getText().toString().equals("")) {
                            if (!passwordEditText.getText().toString().equals("")) {

                                // Emails are compared and sent trimmed, so "x " and "x" count as
                                // equal and "x" is sent. Name, phone and password go as typed.
                                if (emailEditText.getText().toString().trim().equals(emailRepeatEditText.getText().toString().trim())) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("name", nameEditText.getText().toString());
                                    params.put("email", emailEditText.getText().toString().trim());
                                    params.put("telephone", phoneEditText.getText().toString());
                                    params.put("password", passwordEditText.getText().toString());

                                    // The reply returns to onResponse under the register request
                                    // id.
                                    new StringRequester(v.getContext(), Strings.getString(R.string.http_user_register_post), Strings.getString(R.string.requestid_user_register), null, params);
                                } else {
                                    Toast.makeText(RegisterActivity.this, Strings.getString(R.string.email_fields_are_not_identical), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(RegisterActivity.this, Strings.getString(R.string.you_have_to_supply_a_password), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, Strings.getString(R.string.you_have_to_enter_a_valid_phone_number_to_recieve_gifts), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(RegisterActivity.this, Strings.getString(R.string.you_have_to_supply_your_email_address), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this, Strings.getString(R.string.you_have_to_enter_a_name), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final CustomFontButton hasUserButton = (CustomFontButton) findViewById(R.id.has_user_button);
        assert (hasUserButton != null);
        hasUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithHasAccount();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tracker can be null, and then no screen view is sent.
        final Tracker tracker = ((TikkioApplication) getApplication()).getTracker();
        if (tracker != null) {
            tracker.setScreenName("RegisterActivity:Register");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void launchPinActivity() {
        final Intent pinIntent = new Intent(this, PinActivity.class);
        // onActivityResult checks request code 1 to recognise the PIN result.
        startActivityForResult(pinIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful PIN setup finishes registration; any other result leaves this screen
        // open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finishWithSuccess();
        }

        // Forwarded for every result, because the Facebook login result also arrives here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void finishWithHasAccount() {
        // A custom result code, distinct from RESULT_OK, telling the caller the user chose an
        // existing account instead of registering.
        setResult(1337, new Intent());
        finish();
    }

    @Override
    public void onStart(String requestId) {

    }

    @Override
    public void onResponse(String requestId, String response) {
        // Ids are compared in turn; a reply whose id matches none of them is ignored.
        if (requestId.equals(Strings.getString(R.string.requestid_user_register))) {
            try {
                // If the response cannot be parsed, the stack trace is printed and the PIN screen
                // does not open.
                ApiConfig.saveUserAuth(response);
                launchPinActivity();
            } catch (JSONException error) {
                error.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_user_check_facebook))) {
            try {
                JSONObject jObj = new JSONObject(response);

                // Status 1 ends the Facebook path with a toast saying the account is already
                // linked to another user; any other status goes on to register.
                if (jObj.getInt("status") == 1) {
                    Toast.makeText(this, "Facebook konto er allerede knyttet til en annen bruker", Toast.LENGTH_SHORT).show();
                } else {
                    // not known; insert as new user via email
                    final GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            final HashMap<String, String> params = new HashMap<>();

                            // A missing name or email throws JSONException, which skips the
                            // register request.
                            try {
                                params.put("name", object.getString("name"));
                                params.put("email", object.getString("email"));
                                // This password is not shown to the user here: 24 random
                                // characters from PinStorage.
                                params.put("password", PinStorage.generateRandomString(24));
                                // A separate request id sends the reply to the connect step
                                // instead of straight to the PIN screen.
                                new StringRequester(RegisterActivity.this, Strings.getString(R.string.http_user_register_post), Strings.getString(R.string.requestid_user_register_connect_to_facebook_after), null, params);
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }

                            Log.v("result", response.toString());
                            Log.v("object", object.toString());
                        }
                    });

                    final Bundle parameters = new Bundle();
                    // Asks the Graph API only for the two fields the callback reads.
                    parameters.putString("fields", "name,email");
                    request.setParameters(parameters);
                    // Returns at once; the callback registers the user when the Graph reply
                    // arrives.
                    request.executeAsync();
                }
            } catch (JSONException error) {
                error.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_user_register_connect_to_facebook_after))) {
            try {
                // The connect request is built after saveUserAuth, so getHeaders() is read once
                // the new user has been stored.
                ApiConfig.saveUserAuth(response);

                final HashMap<String, String> params = new HashMap<>();
                params.put("facebook_token", accessToken.getToken());
                // The connect request carries the saved auth headers and the Facebook token kept
                // from login.
                new StringRequester(this, Strings.getString(R.string.http_user_connect_facebook), Strings.getString(R.string.requestid_user_connect_facebook), ApiConfig.getHeaders(), params);
            } catch (JSONException error) {
                error.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_user_connect_facebook))) {
            // Linking is done, so the Facebook path ends at the same PIN screen as the form path.
            launchPinActivity();
        }
    }

    @Override
    public void onError(String requestId, VolleyError error) {
        // Failed requests are only printed; the screen shows no message and stays as it was.
        error.printStackTrace();
    }
}
