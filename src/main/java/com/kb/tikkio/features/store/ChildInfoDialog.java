/*
 * Dialog that shows one item's info text and closes when its cancel button is tapped;
 * StoreActivity opens it when a row with info text is tapped.
 */
package com.kb.tikkio.features.store;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.kb.tikkio.R;
import com.kb.tikkio.app.AppDialog;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;

public class ChildInfoDialog extends AppDialog {

    String info;

    public ChildInfoDialog(Context context, String info) {
        super(context);

        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookups below return null.
        setContentView(R.layout.dialog_store_child_info);

        ((CustomFontTextView) findViewById(R.id.text)).setText(info);

        ((CustomFontButton) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChildInfoDialog.this.dismiss();
            }
        });
    }
}
