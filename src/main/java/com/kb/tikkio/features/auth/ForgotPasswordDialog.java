/*
 * Shows a dialog, prefilled with an email, that posts a password-reset request for the address in
 * its field and then closes. The request is fired and forgotten: the dialog dismisses at once and
 * handles no response.
 */
package com.kb.tikkio.features.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.kb.tikkio.R;
import com.kb.tikkio.app.AppDialog;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontEditText;

import java.util.HashMap;

public class ForgotPasswordDialog extends AppDialog {
    private String email;
    private Context context;

    public ForgotPasswordDialog(Context context, String email) {
        super(context);
        this.context = context;
        this.email = email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_forgot);

        final CustomFontEditText emailEditText = (CustomFontEditText) findViewById(R.id.edittext);
        emailEditText.setText(this.email);

        final CustomFontButton sendButton = (CustomFontButton)findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HashMap<String, String> params = new HashMap<>();
                // The field text is sent untrimmed, as typed, so any edit to the prefilled address
                // is what goes to the server.
                params.put("email", emailEditText.getText().toString());

                // Constructing the StringRequester issues the request, the same way as elsewhere
                // in the app; null passes no headers.
                new StringRequester(context, Strings.getString(R.string.http_user_forgot_post), Strings.getString(R.string.requestid_user_forgot), null, params);
                dismiss();
            }
        });

        final CustomFontButton cancelButton = (CustomFontButton)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
