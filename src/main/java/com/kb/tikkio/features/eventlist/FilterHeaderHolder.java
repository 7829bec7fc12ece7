/*
 * Holds the list header's three filter buttons and the containers behind them. EventListAdapter
 * sets a cross-fade background on each container and a click listener on each button.
 */
package com.kb.tikkio.features.eventlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontButton;

public class FilterHeaderHolder extends RecyclerView.ViewHolder {

    public RelativeLayout comingContainer;
    public RelativeLayout popularContainer;
    public RelativeLayout nearbyContainer;
    public CustomFontButton comingButton;
    public CustomFontButton popularButton;
    public CustomFontButton nearbyButton;

    /**
     * The views come from the inflated header layout; a cast throws ClassCastException if an ID
     * refers to a view of another type.
     */
    public FilterHeaderHolder(View itemView) {
        super(itemView);
        comingButton = (CustomFontButton) itemView.findViewById(R.id.coming_filter_button);
        popularButton = (CustomFontButton) itemView.findViewById(R.id.popular_filter_button);
        nearbyButton = (CustomFontButton) itemView.findViewById(R.id.nearby_filter_button);
        comingContainer = (RelativeLayout) itemView.findViewById(R.id.coming_filter_button_container);
        popularContainer = (RelativeLayout) itemView.findViewById(R.id.popular_filter_button_container);
        nearbyContainer = (RelativeLayout) itemView.findViewById(R.id.nearby_filter_button_container);
    }
}
