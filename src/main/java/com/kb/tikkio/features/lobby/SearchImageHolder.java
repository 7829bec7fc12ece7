/*
 * Holds the lobby's top image row; it binds nothing and keeps no view references.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SearchImageHolder extends RecyclerView.ViewHolder {
    public SearchImageHolder(View itemView) {
        super(itemView);
    }
}
