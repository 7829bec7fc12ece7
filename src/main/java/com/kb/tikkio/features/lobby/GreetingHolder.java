/*
 * Caches the views of the lobby's greeting row so binding code can reach them without repeated
 * lookups. The constructor resolves each field once by id in the inflated row: the greeting and
 * meta text views, a search icon and text field, and three filter buttons with their containers.
 * LobbyAdapter creates this holder for the greeting row and later sets the greeting and meta text
 * through these fields.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kb.tikkio.R;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontEditText;
import com.kb.tikkio.views.CustomFontTextView;

class GreetingHolder extends RecyclerView.ViewHolder {
    CustomFontTextView greetingText;
    CustomFontTextView metaText;

    ImageView searchButton;
    CustomFontEditText searchEdit;

    CustomFontButton comingButton;
    CustomFontButton popularButton;
    CustomFontButton nearbyButton;

    RelativeLayout comingContainer;
    RelativeLayout popularContainer;
    RelativeLayout nearbyContainer;

    /**
     * Each lookup runs once per inflated row. An id that is missing from the row's layout leaves
     * its field null, as findViewById returns null for unknown ids.
     */
    GreetingHolder(View itemView) {
        super(itemView);
        greetingText = itemView.findViewById(R.id.greeting_text);
        metaText = itemView.findViewById(R.id.meta_text);
        searchButton = itemView.findViewById(R.id.search_imagebutton);
        searchEdit = itemView.findViewById(R.id.search_edittext);
        comingButton = itemView.findViewById(R.id.coming_filter_button);
        popularButton = itemView.findViewById(R.id.popular_filter_button);
        nearbyButton = itemView.findViewById(R.id.nearby_filter_button);
        comingContainer = itemView.findViewById(R.id.coming_filter_button_container);
        popularContainer = itemView.findViewById(R.id.popular_filter_button_container);
        nearbyContainer = itemView.findViewById(R.id.nearby_filter_button_container);
    }
}
