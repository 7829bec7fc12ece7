/*
 * Shows one error row with a retry button; pressing it sends the user wallet request again through
 * StringRequester, using the context given at construction.
 */
package com.kb.tikkio.features.lobby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;

public class ErrorAdapter extends RecyclerView.Adapter {

    /**
     * Passed to StringRequester on retry; the adapter keeps it for as long as the adapter lives.
     */
    private Context context;

    public ErrorAdapter(Context context){
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createErrorHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because createErrorHolder creates ErrorViewHolder and nothing else.
        bindErrorView((ErrorViewHolder)holder, position);
    }

    @Override
    public int getItemCount(){
        // Always a single row, whatever the failure was.
        return 1;
    }

    public class ErrorViewHolder extends RecyclerView.ViewHolder {

        CustomFontButton retryButton;

        public ErrorViewHolder(View v){
            super(v);
            retryButton = (CustomFontButton) v.findViewById(R.id.btn_again);
        }
    }

    public ErrorViewHolder createErrorHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_error_loading, parent, false);
        return new ErrorViewHolder(view);
    }

    public void bindErrorView(ErrorViewHolder holder, int position){
        holder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the wallet request with its path and request id; the button is hidden
                // right after, so further taps on this row cannot send it again.
                new StringRequester(context,
                        Strings.getString(R.string.http_user_wallet_post),
                        Strings.getString(R.string.requestid_user_wallet),
                        ApiConfig.getHeaders());
                v.setVisibility(View.GONE);
            }
        });
    }
}
