/*
 * Holds the views of one event header in the expandable wallet list and inherits the expand and
 * collapse handling of the library's parent holder. The constructor finds each view once by id, so
 * binding code can set the event name and date, the expand icon, the show or hide text and the
 * event and store buttons through public fields.
 */
package com.kb.tikkio.features.lobby;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;

/**
 * Parent holder class which belongs to the wallet list
 */
public class GroupViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {
    public LinearLayout parentContainer;
    public CustomFontTextView eventName;
    public CustomFontTextView eventDate;
    public FrameLayout goToEventButton;
    public View dividerBottom;

    public LinearLayout textContainer;

    public CustomFontTextView showHideText;

    public ImageView openCollapseIcon;

    public CustomFontButton goToStoreButton;

    public GroupViewHolder(View itemView) {
        super(itemView);

        parentContainer = (LinearLayout) itemView.findViewById(R.id.parent_container);
        eventName = (CustomFontTextView) itemView.findViewById(R.id.event_name);
        eventDate = (CustomFontTextView) itemView.findViewById(R.id.event_date);
        goToEventButton = (FrameLayout) itemView.findViewById(R.id.go_to_event_button);
        goToStoreButton = (CustomFontButton) itemView.findViewById(R.id.go_to_store_button);

        // The bottom divider needs no cast because it is used only as a generic View.
        dividerBottom = itemView.findViewById(R.id.divider_bottom);
        openCollapseIcon = (ImageView) itemView.findViewById(R.id.open_collapse_icon);
        showHideText = (CustomFontTextView) itemView.findViewById(R.id.show_hide_text);

        textContainer = (LinearLayout) itemView.findViewById(R.id.text_container);
    }
}
