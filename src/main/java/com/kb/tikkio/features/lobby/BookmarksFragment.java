/*
 * Bookmarks page of the lobby: a meta text and a buy button above a list of bookmarked events. The
 * host context supplies every callback; they are cast in onAttach and handed to the adapter in
 * onViewCreated, so clicks on the buy button, meta text and rows go straight to the host. The list
 * is filled from DataHelper.getBookmarkedEvents each time the fragment resumes, and on refresh
 * once the view exists.
 */
package com.kb.tikkio.features.lobby;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseFragment;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.features.paging.SearchNavigator;
import com.kb.tikkio.features.paging.WalletNavigator;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;

import org.json.JSONArray;
import org.json.JSONException;

public class BookmarksFragment extends BaseFragment implements FragmentLifecycle {

    /**
     * Null until onViewCreated; refresh checks it before reloading.
     */
    private RecyclerView recyclerView;
    private EventSelectionListener eventListener;
    private BookmarksAdapter.EventActionListener shareListener;
    private BookmarksAdapter.ShareListener removeListener;
    private WalletNavigator purchaseListener;
    private SearchNavigator navListener;
    /**
     * The parsed meta array, kept so the click handler looks up the id in the same array that was
     * displayed.
     */
    private JSONArray metaArray;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The host must implement all five interfaces; if any one is missing, attaching fails with
        // ClassCastException.
        eventListener = (EventSelectionListener) context;
        shareListener = (BookmarksAdapter.EventActionListener) context;
        removeListener = (BookmarksAdapter.ShareListener) context;
        purchaseListener = (WalletNavigator) context;
        navListener = (SearchNavigator) context;
    }

    // Releases the host callbacks taken in onAttach
    @Override
    public void onDetach(){
        eventListener = null;
        shareListener = null;
        removeListener = null;
        purchaseListener = null;
        navListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_nav_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        CustomFontButton buyButton = (CustomFontButton) view.findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored event id and name; either may be null when Prefs has no value
                // for its key.
                purchaseListener.onStoreRequested(Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_list_event_id)),
                        Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_list_event_name)));
            }
        });
        CustomFontTextView metaText = (CustomFontTextView) view.findViewById(R.id.txt_meta);
        // Without a stored meta value the text keeps whatever the layout gives it and gets no
        // click handler.
        if(Prefs.hasValue(Strings.getString(R.string.prefs_user_list_meta))){
            try {
                // The stored value must be a JSON array string; if it does not parse, the error is
                // logged and the meta text is left unset and not clickable.
                metaArray = new JSONArray(Prefs.getStringOrDefault(Strings.getString(R.string.prefs_user_list_meta), null));
                if(metaArray != null) {
                    metaText.setText(DataHelper.buildColoredText(metaArray.toString(), R.color.paletteActiveText));
                    metaText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The event id is looked up when clicked, not when the text is
                                // set, and a failed lookup is only logged.
                                navListener.fetchEventById(DataHelper.findEventId(metaArray));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // The adapter starts empty; rows appear only after reloadBookmarks runs from refresh or
        // onResume().
        recyclerView.setAdapter(new BookmarksAdapter(eventListener, shareListener, removeListener));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void reloadBookmarks() {
        // If reading the bookmarks fails, the error is logged and the adapter keeps the list it
        // already had.
        try {
            ((BookmarksAdapter)recyclerView.getAdapter())
                    .setEvents(DataHelper.getBookmarkedEvents());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onHide() {
        //not used
    }

    @Override
    public void refresh() {
        // refresh can arrive before onViewCreated, while recyclerView is still null. It then does
        // nothing and the list loads later through onResume().
        if(recyclerView != null){
            reloadBookmarks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows changes made to the stored bookmarks while the fragment
        // was paused.
        reloadBookmarks();
    }
}
