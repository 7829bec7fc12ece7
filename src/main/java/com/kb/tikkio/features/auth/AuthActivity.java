/*
 * Shows the sign-in start screen: a looping background video, login and register buttons that hand
 * off to their own activities, and a drawer listing events. The drawer button and vertical swipes
 * open and close the drawer, and the shared drawerOpen flag records which way the toggle moves
 * next. Events load once on create, then page by page as EndlessScrollListener calls onLoadMore.
 * Both requests report to onResponse, which uses the request id to reload or append the adapter.
 * Selecting an event, or launching with an eventObject extra, opens its summary.
 */
package com.kb.tikkio.features.auth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.eventlist.EventListAdapter;
import com.kb.tikkio.features.eventlist.EventListCache;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.features.lobby.LobbyActivity;
import com.kb.tikkio.features.paging.EndlessScrollListener;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.network.JsonRequester;
import com.kb.tikkio.util.DimenUtils;
import com.kb.tikkio.util.LocationUtils;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.BackgroundVideoView;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;
import com.kb.tikkio.views.FlatRecyclerView;
import com.kb.tikkio.views.LockableScrollView;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends BaseActivity implements JsonRequester.Callback, EventSelectionListener {
    private FlatRecyclerView eventList;
    private BackgroundVideoView backgroundVideo;
    /**
     * Whether the drawer was last opened. toggleDrawer reads it to pick a direction, and
     * toggleDrawer and both swipe listeners set it alongside their scroll calls.
     */
    private boolean drawerOpen = false;
    /**
     * Added to the usable screen height in setupDrawer; at 0 the main section is exactly the
     * usable height.
     */
    private int heightOffset = 0;

    @Override
    protected void onResume() {
        super.onResume();

        // A screen view is sent on every resume, but only when the application supplies a tracker.
        Tracker t = ((TikkioApplication) getApplication()).getTracker();
        if (t != null) {
            t.setScreenName("AuthActivity:Frontpage");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // The URI is built from the package name and a fixed resource id, and it is set and
        // started again on every resume.
        String path = "android.resource://" + getPackageName() + "/2131230721";

        Uri uri = Uri.parse(path);
        backgroundVideo.setVideoURI(uri);
        backgroundVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is turned on once the player is prepared, so the background repeats
                // instead of stopping at its end.
                mp.setLooping(true);
            }
        });
        backgroundVideo.start();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_start);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        backgroundVideo = (BackgroundVideoView) findViewById(R.id.surface);
        assert backgroundVideo != null;

        final LockableScrollView scrollView = (LockableScrollView) findViewById(R.id.scrollview);
        assert scrollView != null;
        // Scrolling is switched off on this view, which leaves the smoothScrollTo calls in
        // openDrawer and closeDrawer to move the drawer.
        scrollView.setScrollingEnabled(false);

        // Must run after setContentView, because it looks up the main, drawer and content views by
        // id.
        setupDrawer(scrollView);

        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.title);
        assert title != null;
        title.setTypeface(null, Typeface.BOLD);

        CustomFontButton login = (CustomFontButton) findViewById(R.id.button_login);
        assert login != null;
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin();
            }
        });

        CustomFontButton register = (CustomFontButton) findViewById(R.id.button_register);
        assert register != null;

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegister();
            }
        });

        View drawerButton = findViewById(R.id.button_drawer);
        assert drawerButton != null;

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer(scrollView);
            }
        });

        RelativeLayout scrollContent = (RelativeLayout) findViewById(R.id.scrollContent);
        assert scrollContent != null;
        scrollContent.setOnTouchListener(new View.OnTouchListener() {

            float startY = 0;
            // Minimum vertical travel in pixels between the down and up events for the gesture to
            // count as a swipe.
            float threshold = 160;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        float endY = event.getY();
                        // Upward swipes only. A down at y 900 and an up at y 700 travel 200, which
                        // is above 160, so the drawer opens. A 100-pixel swipe does nothing.
                        if ((startY > endY) && ((startY - endY) > threshold)) {
                            openDrawer(scrollView);
                            drawerOpen = true;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view still handles its own
                // touches.
                return false;
            }
        });

        eventList = (FlatRecyclerView) findViewById(R.id.recyclerview);
        assert eventList != null;
        eventList.setAdapter(new EventListAdapter());
        eventList.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        eventList.setLayoutManager(layoutManager);

        eventList.setOnTouchListener(new View.OnTouchListener() {

            float startY = 0;
            float threshold = 160;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        float endY = event.getY();
                        // Mirrors the opening swipe: a downward travel over 160 pixels closes the
                        // drawer. It does so only when the list is already at its top, so a
                        // downward swipe in mid-list just scrolls the list.
                        if ((startY < endY) && ((endY - startY) > threshold)) {

                            if (((FlatRecyclerView) v).isScrolledToTop()) {
                                closeDrawer(scrollView);
                                drawerOpen = false;
                            }
                        }
                        break;
                }
                return false;
            }
        });

        // The first load uses the v2 endpoint and sends no filter. It runs before the browse type
        // below is stored.
        loadEvents(true);

        // The stored browse type is the filter that later page loads send, and the key
        // EndlessScrollListener watches to reset its paging.
        Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type),
                Strings.getString(R.string.json_events_upcoming));
        eventList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Log.v("on_load_more", "running");
                // Only once the first load's events are shown; a page asked for earlier repeats them.
                if (totalItemsCount > 1) loadEvents(false);
            }
        });

        if (getIntent().hasExtra("eventObject")) {
            handleEventExtra();
        }
    }

    /**
     * Opens the summary for the event passed in the launch intent. The check repeats the caller's,
     * so calling this without the extra does nothing.
     */
    private void handleEventExtra() {
        if (getIntent().hasExtra("eventObject")) {
            openSummary(getIntent().getExtras().getParcelable("eventObject"));
        }
    }

    /**
     * firstLoad true requests the first list from the v2 endpoint. false requests the next page of 10
     * with the stored filter and an offset from the adapter. onResponse tells the two apart by
     * request id.
     */
    private void loadEvents(boolean firstLoad) {

        JSONObject json = new JSONObject();

        try {
            if (!firstLoad) {
                json.put("filter", Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type)));
                json.put("limit", "10");
                // With no bound list the offset is 0. Otherwise it is the adapter count minus one,
                // so 21 items give offset 20.
                if (eventList == null) {
                    json.put("offset", 0);
                } else {
                    json.put("offset", eventList.getAdapter().getItemCount() - 1);
                }
            }

            // Coordinates are added only when coarse location permission is granted and the
            // application has a last location; otherwise the request is sent without them.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") ==
                    PackageManager.PERMISSION_GRANTED) {
                Location l = ((TikkioApplication) getApplication()).getLastLocation();

                if (l != null) {
                    // getLatLng prefers the location manager's newest fix and uses the
                    // application's location only as a fallback.
                    LatLng loc = LocationUtils.getLatLng(this, l);
                    json.put("lat", loc.latitude);
                    json.put("lon", loc.longitude);
                }
            }
        } catch (JSONException e) {
            // A JSON failure is only logged. The request below is still sent with whatever fields
            // were already put.
            e.printStackTrace();
        }

        // onResponse matches the request id passed here to decide between appending and reloading.
        if (!firstLoad) {
            new JsonRequester(this, Strings.getString(R.string.http_events_v2_browse_more),
                    Strings.getString(R.string.requestid_events_v2_browse_more), null, json);
        } else {
            new JsonRequester(this, Strings.getString(R.string.http_events_v2_post),
                    Strings.getString(R.string.requestid_events_v2), null, json);
        }
    }

    private void toggleDrawer(LockableScrollView scrollView) {
        if (!drawerOpen) {
            openDrawer(scrollView);
            drawerOpen = true;
        } else {
            closeDrawer(scrollView);
            drawerOpen = false;
        }
    }

    private void openDrawer(LockableScrollView scrollView) {
        // Open means scrolled to the view's bottom edge; closeDrawer scrolls back to the top.
        scrollView.smoothScrollTo(0, scrollView.getBottom());
    }

    private void closeDrawer(LockableScrollView scrollView) {
        scrollView.smoothScrollTo(0, scrollView.getTop());
    }

    private void setupDrawer(LockableScrollView scrollView) {
        // Usable height is the display height minus the status bar, e.g. 1920 minus 63 gives 1857
        // when heightOffset is 0.
        int maxHeight = DimenUtils.getUsableHeight(getWindowManager().getDefaultDisplay()) + heightOffset;
        setMainHeight(maxHeight);
        positionDrawer(maxHeight, scrollView);
    }

    private void positionDrawer(final int maxHeight, final LockableScrollView scrollView) {
        final RelativeLayout drawer = (RelativeLayout) findViewById(R.id.drawer);
        assert drawer != null;
        // The drawer's height depends on the content section's measured height, which is known
        // only after layout, so sizing waits for a global layout pass.
        drawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                drawer.setLayoutParams(buildDrawerLayoutParams(maxHeight));
            }
        });
    }

    private LinearLayout.LayoutParams buildDrawerLayoutParams(int maxHeight) {
        LinearLayout content = (LinearLayout) findViewById(R.id.content);
        assert content != null;
        // The drawer takes whatever height the content section leaves: maxHeight 1857 with content
        // 600 tall gives 1257.
        int height = maxHeight - content.getHeight();
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    private void setMainHeight(int maxHeight) {
        RelativeLayout scrollMain = (RelativeLayout) findViewById(R.id.main);
        assert scrollMain != null;
        scrollMain.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
    }

    private void openLogin() {
        Intent login = new Intent(this, LoginActivity.class);
        // onActivityResult uses request code 1 to recognise the login result.
        startActivityForResult(login, 1);
    }

    private void openRegister() {
        Intent register = new Intent(this, RegisterActivity.class);
        // onActivityResult uses request code 2 to recognise the registration result.
        startActivityForResult(register, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either successful flow finishes this screen and then starts the lobby. Finishing does
        // not stop this method, so openLobby still runs afterwards.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK) {
                finishAuth();
                openLobby();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                finishAuth();
                openLobby();
            } else if (resultCode == 1337) {
                // Registration asked to continue with login instead
                openLogin();
            }
        }
    }

    private void openLobby() {
        Intent lobby = new Intent(this, LobbyActivity.class);
        startActivity(lobby);
    }

    private void openSummary(EventObject eventObject) {
        Intent summary = new Intent(this, SummaryActivity.class);
        summary.putExtra("eventobject", eventObject);
        startActivity(summary);
    }

    /**
     * Search changes are not acted on from this screen.
     */
    @Override
    public void onSearchChanged(String eventId) {

    }

    @Override
    public void onEventSelected(EventObject event) {
        openSummary(event);
    }

    private void finishAuth() {
        // Lollipop and later use the framework call; older versions use
        // supportFinishAfterTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            supportFinishAfterTransition();
        }
    }

    /**
     * Nothing is shown when a request starts.
     */
    @Override
    public void onStart(String requestId) {

    }

    @Override
    public void onResponse(String requestId, String response) {
        // Page results are merged into the cache and appended to the adapter. The first-load
        // result replaces all cached lists and reloads the adapter.
        if (requestId.equals(Strings.getString(R.string.requestid_events_v2_browse_more))) {
            try {
                // If parsing throws after this cache step, the cache keeps the response and the
                // adapter is left unchanged.
                EventListCache.mergeBrowsedEvents(response);
                ((EventListAdapter) eventList.getAdapter()).appendEvents(DataHelper.parseBrowseEvents(response));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId.equals(Strings.getString(R.string.requestid_events_v2))) {
            try {
                EventListCache.saveAllLists(response);
                ((EventListAdapter) eventList.getAdapter()).reloadEvents(DataHelper.parseBrowseEvents(response));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Errors are ignored. After a failed page load, EndlessScrollListener stays in its loading
     * state, so no further page is requested until the item count grows or the browse type
     * changes.
     */
    @Override
    public void onError(String requestId, VolleyError error) {

    }
}
