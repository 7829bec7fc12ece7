/*
 * Dialog that asks for one new profile value, optionally typed twice, and posts it with
 * StringRequester. The caller passes the message, hint and parameter name, then must call
 * setRequest and setInputType before the dialog is shown, because onCreate and submitValue read
 * those fields. The host context must implement EditListener. saveField, called with a request id,
 * stores the entered value in Prefs under the matching key and then calls onSaved.
 */
package com.kb.tikkio.features.lobby;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.kb.tikkio.R;
import com.kb.tikkio.app.AppDialog;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontEditText;
import com.kb.tikkio.views.CustomFontTextView;

import java.util.HashMap;

public class EditUserDialog extends AppDialog {

    /**
     * Used for the listener cast and for the request; cleared on detach.
     */
    private Context context;
    private String message;
    private String hint;
    private String requestId;
    private String requestPath;
    private String paramName;
    /**
     * Zero until setInputType is called; onCreate applies whatever value it holds at that moment.
     */
    private int inputType;
    /**
     * When true, a second field must match the first before anything is sent.
     */
    private boolean verifyRequired;
    private EditListener listener;
    private CustomFontEditText editText;

    public EditUserDialog(Context context, String message, String hint, String paramName, boolean verifyRequired){
        super(context);
        this.context = context;
        this.message = message;
        this.hint = hint;
        this.paramName = paramName;
        this.verifyRequired = verifyRequired;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The context must implement EditListener, or attaching to the window fails with
        // ClassCastException.
        listener = (EditListener) context;
    }

    @Override
    public void onDetachedFromWindow() {
        listener = null;
        context = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_edit);

        ((CustomFontTextView)findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
        ((CustomFontTextView)findViewById(R.id.text)).setText(message);
        editText = (CustomFontEditText)findViewById(R.id.edittext);
        editText.setHint(hint);
        editText.setInputType(inputType);

        final CustomFontEditText verifyEdit = (CustomFontEditText)findViewById(R.id.edittext_verify);
        // The verify field gets the same input type, so a masked entry is masked in both fields.
        if(verifyRequired){
            verifyEdit.setVisibility(View.VISIBLE);
            verifyEdit.setInputType(inputType);
        }else{
            verifyEdit.setVisibility(View.GONE);
        }

        ((CustomFontButton)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((CustomFontButton)findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: verification on with equal fields sends the value; verification off
                // sends the first field alone; verification on with different fields only shows a
                // toast and keeps the dialog open.
                if(verifyRequired
                        && editText.getText().toString().equals(verifyEdit.getText().toString())){
                    submitValue(editText.getText().toString());
                }else if(!verifyRequired){
                    submitValue(editText.getText().toString());
                }else{
                    Toast.makeText(getContext(), Strings.getString(R.string.texts_are_not_the_same), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void submitValue(String value){
        // Both the request path and the id must be non-empty; otherwise an error toast is shown
        // and nothing is sent.
        if(requestPath.length() > 0 && requestId.length() > 0){
            HashMap<String, String> params = new HashMap<>();
            // The constructor's parameter name is used when set; a null or empty one falls back to
            // the default profile parameter name from resources.
            if(paramName != null && paramName.length() > 0) {
                params.put(paramName, value);
            }else{
                params.put(Strings.getString(R.string.json_user_profile_param_name), value);
            }
            // Starts the request; the dialog is not dismissed here.
            new StringRequester(context, requestPath, requestId, ApiConfig.getHeaders(), params);
        }else{
            Toast.makeText(getContext(), Strings.getString(R.string.error_when_dialog_was_created), Toast.LENGTH_SHORT).show();
        }
    }

    public void setRequest(String requestPath, String requestId){
        this.requestPath = requestPath;
        this.requestId = requestId;
    }

    public void setInputType(int inputType){
        this.inputType = inputType;
    }

    public void saveField(String requestId){
        // Reads the edit field's current text, so the dialog must have been created before this is
        // called.
        if(requestId.equals(Strings.getString(R.string.requestid_user_profile_edit_name))){
            Prefs.putString(Strings.getString(R.string.prefs_user_name), editText.getText().toString());
        }else if(requestId.equals(Strings.getString(R.string.requestid_user_profile_edit_email))){
            // The email is trimmed before storing; name and phone are stored as typed.
            Prefs.putString(Strings.getString(R.string.prefs_user_email), editText.getText().toString().trim());
        }else if(requestId.equals(Strings.getString(R.string.requestid_user_profile_edit_phone))){
            Prefs.putString(Strings.getString(R.string.prefs_user_phone), editText.getText().toString());
        }else if(requestId.equals(Strings.getString(R.string.requestid_user_profile_edit_password))){
            // the password is not stored locally
        }else{
            // An unrecognised request id shows a toast and returns without calling onSaved.
            Toast.makeText(getContext(), Strings.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            return;
        }
        listener.onSaved();
    }

    public interface EditListener{
        void onSaved();
    }
}
