/*
 * Holds the quantity, name and price text views of one cart row, found once by id so the cart
 * adapter can fill them when binding.
 */
package com.kb.tikkio.features.payment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontTextView;

public class CartViewHolder extends RecyclerView.ViewHolder {
    public CustomFontTextView quantity;
    public CustomFontTextView name;
    public CustomFontTextView price;

    public CartViewHolder(View view) {
        super(view);
        quantity = (CustomFontTextView) view.findViewById(R.id.quantity);
        name = (CustomFontTextView) view.findViewById(R.id.name);
        price = (CustomFontTextView) view.findViewById(R.id.price);
    }
}
