/*
 * Shows the cart's tickets and products as one flat list of rows, each with a quantity, a name and
 * a line total. Rows are numbered tickets first, then products, so bindRow maps each position to
 * an array and an index within it.
 */
package com.kb.tikkio.features.payment;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        bindRow((CartViewHolder)holder, pos);
    }

    JSONArray tickets;
    JSONArray products;

    /**
     * A JSONException from either lookup is only printed, so an array missing from the cart is
     * left null.
     */
    CartAdapter(JSONObject cart) {
        try {
            tickets = cart.getJSONArray("tickets");
            products = cart.getJSONArray("products");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("cart", cart.toString());
    }

    public CartViewHolder createRow(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cart, parent, false);

        return new CartViewHolder(itemView);
    }

    public void bindRow(CartViewHolder row, int pos) {
        try {
            Log.v("tpP", tickets.length()+","+products.length()+","+pos);
            // With 2 tickets and 3 products, positions 0 and 1 bind tickets, and position 3
            // becomes product index 1 after subtracting the ticket count.
            if (pos < tickets.length()) { // bind ticket
                String quantity = tickets.getJSONObject(pos).getInt("quantity") + "";
                row.quantity.setText(quantity);
                row.name.setText(tickets.getJSONObject(pos).getString("name"));
                // The shown price is the unit price times the quantity with a ",-" suffix, so
                // price 150 and quantity 2 give "300,-".
                String price = (tickets.getJSONObject(pos).getInt("price") * tickets.getJSONObject(pos).getInt("quantity")) + ",-";
                row.price.setText(price);
            } else { // bind product
                pos = pos - tickets.length();
                String quantity = products.getJSONObject(pos).getInt("quantity") + "";
                row.quantity.setText(quantity);
                row.name.setText(products.getJSONObject(pos).getString("name"));
                int productPrice = products.getJSONObject(pos).getInt("price");
                String price = (products.getJSONObject(pos).getInt("quantity") * productPrice) + ",-";
                row.price.setText(price);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the sum of both arrays, matching the split used in bindRow.
        return tickets.length() + products.length();
    }
}
