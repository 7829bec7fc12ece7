/*
 * Holds the icon and type label of a parent row in an expandable list, looked up once from the row
 * view so binding code can set them directly.
 */
package com.kb.tikkio.features.store;

import android.view.View;
import android.widget.ImageView;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontTextView;

public class TypeViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {
    public ImageView icon;
    public CustomFontTextView typeText;

    public TypeViewHolder(View view) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.icon);
        typeText = (CustomFontTextView) view.findViewById(R.id.type_text);

    }
}
