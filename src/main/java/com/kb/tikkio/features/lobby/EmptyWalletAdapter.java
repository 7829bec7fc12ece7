/*
 * Adapter that always shows exactly one row, the empty-wallet layout, with no data to bind.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;

public class EmptyWalletAdapter extends RecyclerView.Adapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createEmptyHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because onCreateViewHolder creates EmptyWalletViewHolder and nothing
        // else.
        bindEmptyView((EmptyWalletViewHolder)holder, position);
    }

    @Override
    public int getItemCount(){
        // Fixed at one, so the placeholder row appears without any data source.
        return 1;
    }

    public EmptyWalletViewHolder createEmptyHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wallet_empty, parent, false);
        return new EmptyWalletViewHolder(view);
    }

    public void bindEmptyView(EmptyWalletViewHolder holder, int position){
        //no data to bind
    }
}
