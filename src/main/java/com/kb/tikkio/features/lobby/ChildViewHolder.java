/*
 * Holds the views of one child row in the expandable wallet list. The constructor looks each view
 * up once by id in the inflated row, so binding code can reach the views through the public fields
 * without searching again.
 */
package com.kb.tikkio.features.lobby;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontTextView;

/**
 * Child holder class which belongs to the wallet list
 */
public class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {
    public LinearLayout childContainer;
    public TextView text;
    public ImageView image;
    public TextView row;
    public TextView field;
    public TextView seat;
    public TextView section;
    public LinearLayout seatDataContainer;

    public ChildViewHolder(View itemView) {
        super(itemView);

        childContainer = (LinearLayout) itemView.findViewById(R.id.child_container);
        // The view is cast to CustomFontTextView but kept as a plain TextView, so the layout's
        // text id must refer to that custom type or the cast throws.
        text = (CustomFontTextView) itemView.findViewById(R.id.text);
        image = (ImageView) itemView.findViewById(R.id.image);

        seatDataContainer = (LinearLayout) itemView.findViewById(R.id.seatdata_container);
        seat = (TextView) itemView.findViewById(R.id.seat);
        row = (TextView) itemView.findViewById(R.id.row);
        section = (TextView) itemView.findViewById(R.id.section);
        field = (TextView) itemView.findViewById(R.id.field);
    }
}
