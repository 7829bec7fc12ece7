/*
 * Caches the views of one child row in an expandable list: price, name, quantity and status text,
 * an info icon, the add and subtract buttons and the containers around them. Each view is looked
 * up once in the constructor, so binding code can reach it through the public fields without
 * searching the row again.
 */
package com.kb.tikkio.features.store;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;

public class WareViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {
        public CustomFontTextView price;
        public CustomFontTextView name;
        public CustomFontTextView quantity;
        public CustomFontButton addButton;
        public CustomFontButton subtractButton;
        public LinearLayout addSubContainer;
        public FrameLayout quantityContainer;
        public CustomFontTextView status;
        public ImageView infoIcon;

        /**
         * Every lookup runs against the row view passed in, so the row layout must contain each of
         * these ids; a missing id leaves that field null.
         */
        public WareViewHolder(View view) {
            super(view);
            price = (CustomFontTextView) view.findViewById(R.id.ware_price);
            name = (CustomFontTextView) view.findViewById(R.id.ware_name);
            quantity = (CustomFontTextView) view.findViewById(R.id.ware_quantity);
            infoIcon = (ImageView) view.findViewById(R.id.info_icon);
            status = (CustomFontTextView) view.findViewById(R.id.ware_status);
            quantityContainer = (FrameLayout) view.findViewById(R.id.quantity_container);
            addSubContainer = (LinearLayout) view.findViewById(R.id.add_sub_container);
            addButton = (CustomFontButton) view.findViewById(R.id.add_button);
            subtractButton = (CustomFontButton) view.findViewById(R.id.subtract_button);
        }
    }
