/*
 * Holds the message text view of the single row shown by EmptyWalletAdapter.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontTextView;

public class EmptyWalletViewHolder extends RecyclerView.ViewHolder {

    CustomFontTextView messageText;

    public EmptyWalletViewHolder(View v){
        super(v);
        messageText = (CustomFontTextView) v.findViewById(R.id.text);
    }
}
