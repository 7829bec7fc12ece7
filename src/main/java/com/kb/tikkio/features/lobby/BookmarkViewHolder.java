/*
 * Holds the views of one bookmark row, found once when the row is inflated so BookmarksAdapter can
 * rebind them without searching the layout again; the fields are public because the adapter sets
 * text, visibility and listeners on them directly.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontButton;

public class BookmarkViewHolder extends RecyclerView.ViewHolder {

    public TextView eventName;
    public TextView eventDate;
    public ImageView ticket;
    public CustomFontButton shareButton;
    public FrameLayout removeButton;
    public RelativeLayout eventDataContainer;

    public BookmarkViewHolder(View v){
        super(v);
        // Each cast must match the widget type the row layout declares for that id, or
        // construction fails with ClassCastException.
        eventName = (TextView) v.findViewById(R.id.event_name);
        eventDate = (TextView) v.findViewById(R.id.event_date);
        ticket = (ImageView) v.findViewById(R.id.ticket);
        shareButton = (CustomFontButton) v.findViewById(R.id.share_button);
        removeButton = (FrameLayout) v.findViewById(R.id.remove_button);
        eventDataContainer = (RelativeLayout) v.findViewById(R.id.event_data_container);
    }
}
