/*
 * Shows a scrolling list of events and asks the server for them, first with a forced request and
 * then in pages of ten as the user scrolls. Requests go out through JsonRequester in loadEvents.
 * The list itself is filled only by dataReceiver, which listens for local broadcasts between
 * onStart and onStop. Depending on the action, it either replaces the adapter's events with cached
 * search or browse results or appends a page passed in the intent. A scroll listener also moves
 * the top row at half speed while it scrolls away.
 */
package com.kb.tikkio.features.lobby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseFragment;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.eventlist.EventListCache;
import com.kb.tikkio.features.paging.EndlessScrollListener;
import com.kb.tikkio.network.JsonRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.LocationUtils;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.FlatRecyclerView;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends BaseFragment implements FragmentLifecycle {

    /**
     * Reacts to three action names, compared without regard to case. The first two replace the
     * adapter's whole list. The third appends to it. Any other action is ignored.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("newSearchData")) {
                try {
                    // Search results are re-read from EventListCache and parsed here, not taken
                    // from the intent. A parse error is only printed, and the list keeps what it
                    // showed before.
                    eventAdapter.setEvents(DataHelper.parseEventList(EventListCache.getSearchList()));
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("newBrowseData")) {
                try {
                    eventAdapter.setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("addBrowseData")) {
                try {
                    // Only this action appends. The page arrives as a JSON string in the
                    // "extraEventData" extra rather than through the cache.
                    eventAdapter.addEvents(DataHelper.parseBrowseEvents(intent.getExtras().getString("extraEventData")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Created in onViewCreated, which runs before onStart registers dataReceiver, so it is set by
     * the time a broadcast can arrive.
     */
    private LobbyAdapter eventAdapter;
    private FlatRecyclerView recyclerView;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("newSearchData");
        intentFilter.addAction("newBrowseData");
        intentFilter.addAction("addBrowseData");

        // The registration lasts from here to onStop, so broadcasts sent while the fragment is
        // stopped are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nav_search, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // When a browse type is already stored, it is replaced with the upcoming type. Browse-more
        // requests then filter on upcoming events until something stores another type.
        if (Prefs.hasValue(Strings.getString(R.string.prefs_selected_browse_type))) {
            Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type),
                    Strings.getString(R.string.json_events_upcoming));
        }

        eventAdapter = new LobbyAdapter();
        recyclerView = (FlatRecyclerView) v.findViewById(R.id.recyclerview);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(eventAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View firstChild = recyclerView.getChildAt(0);
                // Only adapter position 0 is moved, and by half its scroll. If its top is at -100
                // px, it gets translationY 50, so it rises only 50 px while the rows under it rise
                // 100.
                if (firstChild != null && recyclerView.getChildAdapterPosition(firstChild) == 0) {
                    //top item
                    firstChild.setTranslationY(-firstChild.getTop() / 2);
                }
            }
        });

        // The forced request carries no paging fields. The check after it runs straight away
        // against the new adapter, and it sends a browse-more request as well when the adapter
        // reports no items and a browse type is stored.
        loadEvents(true);
        if (recyclerView.getAdapter().getItemCount() == 0 &&
                Prefs.hasValue(Strings.getString(R.string.prefs_selected_browse_type))) {
            loadEvents(false);
        }
        // Pages are loaded only once the first page is shown, and only for stored browse types
        // other than search. Search results never trigger a browse-more request.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                //main load more logic here.
                Log.v("on_load_more", "running");
                // Needs more than three items in total, the same three that loadEvents subtracts
                // when it works out the offset.
                if (totalItemsCount > 3 && Prefs.hasValue(Strings.getString(R.string.prefs_selected_browse_type))
                        && !Strings.getString(R.string.json_events_search).equals(
                        Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type)))) {
                    loadEvents(false);
                }
            }
        });
    }

    /**
     * true posts to the events endpoint with no filter, limit or offset. false asks the
     * browse-more endpoint for ten more events of the stored browse type. Latitude and longitude
     * are added in both cases, but only when coarse location is granted and the application has a
     * last location.
     */
    private void loadEvents(boolean isForced) {
        JSONObject data = new JSONObject();
        try {
            if (!isForced) {
                data.put("filter",
                        Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type)));
                // limit goes out as the string "10", while offset is a number.
                data.put("limit", "10");
                // The offset is the number of events shown, headers left out. With 20 events,
                // the next page starts at 20.
                data.put("offset", recyclerView.getAdapter().getItemCount() - 3);
            }
            if (ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Location lastLoc = ((TikkioApplication) getActivity().getApplication()).getLastLocation();
                if (lastLoc != null) {
                    LatLng latLng = LocationUtils.getLatLng(getContext(), lastLoc);
                    data.put("lat", latLng.latitude);
                    data.put("lon", latLng.longitude);
                }
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the request below is still sent with whatever
            // fields were put before the failure.
            e.printStackTrace();
        }
        if (isForced) {
            // The requester is created and not kept. In this class the adapter changes only when
            // dataReceiver gets a broadcast.
            new JsonRequester(getContext(),
                    Strings.getString(R.string.http_events_v2_post),
                    Strings.getString(R.string.requestid_events_v2),
                    ApiConfig.getHeaders(), data);
        } else {
            new JsonRequester(getContext(),
                    Strings.getString(R.string.http_events_v2_browse_more),
                    Strings.getString(R.string.requestid_events_v2_browse_more),
                    ApiConfig.getHeaders(), data);
        }
    }

    /**
     * Scrolls so that adapter position 2 sits at the top with no offset. It does nothing before
     * the view exists, and any RuntimeException from the cast or the scroll is swallowed.
     */
    public void resetScroll() {
        if (recyclerView != null) {
            try {
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(2, 0);
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public void onHide() {
    }

    //not so sure it is needed
    @Override
    public void refresh() {
        // Setting the same adapter again makes the RecyclerView lay out and bind its rows anew. It
        // is skipped until onViewCreated has set both fields.
        if (recyclerView != null && eventAdapter != null) {
            recyclerView.setAdapter(eventAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
