/*
 * Caches the views of the lobby's search row, looking each one up once by id in the constructor.
 * The fields cover the search icon and text field, three filter buttons, the containers whose
 * backgrounds carry each button's highlight, and two layouts around the filters.
 * LobbyAdapter.bindSearch wires all of them and hides filtersOuterContainer while text is being
 * inserted. These search and filter views use the same ids as the matching fields of
 * GreetingHolder.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontEditText;

public class SearchHolder extends RecyclerView.ViewHolder {

    public ImageView searchImage;
    public CustomFontEditText searchEdit;

    public CustomFontButton comingButton;
    public CustomFontButton popularButton;
    public CustomFontButton nearbyButton;

    public RelativeLayout comingContainer;
    public RelativeLayout popularContainer;
    public RelativeLayout nearbyContainer;

    public LinearLayout filtersContainer;
    /**
     * This is the view that bindSearch shows or hides as the search text changes.
     */
    public LinearLayout filtersOuterContainer;


    public SearchHolder(View itemView) {
        super(itemView);

        searchImage = itemView.findViewById(R.id.search_imagebutton);
        searchEdit = itemView.findViewById(R.id.search_edittext);

        comingButton = itemView.findViewById(R.id.coming_filter_button);
        popularButton = itemView.findViewById(R.id.popular_filter_button);
        nearbyButton = itemView.findViewById(R.id.nearby_filter_button);

        comingContainer = itemView.findViewById(R.id.coming_filter_button_container);
        popularContainer = itemView.findViewById(R.id.popular_filter_button_container);
        nearbyContainer = itemView.findViewById(R.id.nearby_filter_button_container);

        filtersContainer = itemView.findViewById(R.id.filters_container);
        filtersOuterContainer = itemView.findViewById(R.id.filters_outter_container);
    }
}
