/*
 * Hosts a four-page lobby (home, ticket/wallet, bookmark and profile) in a ViewPager. Toolbar tabs
 * switch pages, and their icons cross-fade between an inactive and an active image. The activity
 * is the callback for every StringRequester it creates. Each request carries an id string, and
 * onStart, onResponse and onError branch on that id to show progress, save replies into Prefs or
 * EventListCache, send local broadcasts to the fragments, or open another screen. Fragments and
 * adapters call back through the listener interfaces it implements. Profile edits go through a PIN
 * screen keyed by request code, then through an EditUserDialog kept in a field so later responses
 * can reach it.
 */
package com.kb.tikkio.features.lobby;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.auth.AuthActivity;
import com.kb.tikkio.features.auth.PinActivity;
import com.kb.tikkio.features.auth.PinStorage;
import com.kb.tikkio.features.eventlist.EventListCache;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.features.payment.WebViewActivity;
import com.kb.tikkio.features.paging.NavBarListener;
import com.kb.tikkio.features.paging.SearchNavigator;
import com.kb.tikkio.features.paging.WalletNavigator;
import com.kb.tikkio.features.store.StoreActivity;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.network.JsonRequester;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.BitmapUtils;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.EventIntents;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity takes callbacks from network requests, pager fragments, bookmark adapters, the edit
 * dialog and the profile fragment, so most public methods here are entry points called from
 * outside rather than from this class.
 */
public class LobbyActivity extends BaseActivity implements JsonRequester.Callback, StringRequester.Callback, WalletNavigator, SearchNavigator, NavBarListener,
        EventSelectionListener, BookmarksAdapter.ShareListener, BookmarksAdapter.EventActionListener, EditUserDialog.EditListener, ProfileFragment.FacebookListener,
        ProfileFragment.LogoutListener, ProfileFragment.CardListener, ProfileFragment.EditListener, LobbyAdapter.SearchListener, WalletFragment.WalletCallback {

    /**
     * Modal spinner for blocking requests such as profile edits and card changes; showProgress
     * replaces it with a new instance each time.
     */
    private ProgressDialog progressDialog;
    /**
     * Inline indicator used only while the wallet request runs, so the screen stays usable.
     */
    private ContentLoadingProgressBar loadingIndicator;

    /**
     * The four tab labels are always shown or hidden together, both at setup and in
     * setNavBarVisible.
     */
    private TextView home;
    private TextView wallet;
    private TextView bookmarks;
    private TextView profile;
    private ViewPager pager;
    /**
     * Holds the most recent EditUserDialog; the edit branches of onResponse and onSaved call into
     * it, so they rely on showInputDialog having run first.
     */
    private EditUserDialog dialog;
    /**
     * Receives Facebook login results; onActivityResult forwards every result to it, so it must be
     * set up in onCreate before any result can arrive.
     */
    private com.facebook.CallbackManager facebookCallbackManager;
    private com.facebook.login.LoginManager facebookLoginManager;

    @Override
    protected void onResume() {
        super.onResume();
        // These three requests run on every resume, not only on creation, so the bookmark list and
        // the two context entries in Prefs are refreshed each time the lobby comes back into view;
        // onResponse stores their replies.
        new StringRequester(this, Strings.getString(R.string.http_user_list), Strings.getString(R.string.requestid_user_list), ApiConfig.getHeaders());
        new StringRequester(this, Strings.getString(R.string.http_user_context_home), Strings.getString(R.string.requestid_user_context_home), ApiConfig.getHeaders());
        new StringRequester(this, Strings.getString(R.string.http_user_context_list), Strings.getString(R.string.requestid_user_context_list), ApiConfig.getHeaders());

        //-----GA-----
        com.google.android.gms.analytics.Tracker t = ((TikkioApplication) getApplication()).getTracker();
        if (t != null) {
            t.setScreenName("LobbyActivity:Wiewpager host");
            t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lobby);

        //-----GA-----
        com.google.android.gms.analytics.Tracker t = ((TikkioApplication) getApplication()).getTracker();
        if (t != null) {
            t.setScreenName("LobbyActivity.SearchFragment:Search");
            t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }


        // The loading indicator must be found before any wallet request can call showLoading or
        // hideLoading.
        loadingIndicator = (ContentLoadingProgressBar) findViewById(R.id.loading_indicator);
        // Navigation is built first because later callbacks and onActivityResult dereference
        // pager.
        setupNavigation();
        // Cached event lists are dropped so the fragments start from fresh data for this lobby
        // instance.
        EventListCache.clearEventLists();
        // Must run before any activity result comes back, because onActivityResult calls
        // facebookCallbackManager unconditionally.
        setupFacebookLogin();
        registerDeviceToken();

        // When the launching intent carries a parcelable event, its summary opens straight away on
        // top of the lobby.
        if (getIntent().hasExtra("eventObject")) openEventFromIntent();
    }

    private void openEventFromIntent() {
        if (getIntent().hasExtra("eventObject")) openSummary(getIntent().getExtras().getParcelable("eventObject"));
    }

    /**
     * Sends the device token saved in Prefs with an Android flag; onResponse has no branch for
     * this request id, so the reply is only logged.
     */
    private void registerDeviceToken() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Prefs.getStringOrDefault(Strings.getString(R.string.prefs_device_token), ""));
        params.put("is_android", "1");
        new StringRequester(this, Strings.getString(R.string.http_user_device_post), Strings.getString(R.string.requestid_user_device), ApiConfig.getHeaders(), params);
    }

    /**
     * Login results arrive through facebookCallbackManager. On success the access token goes to
     * the server, and the connect-facebook branch of onResponse marks the account connected and
     * refreshes the profile labels.
     */
    private void setupFacebookLogin() {
        facebookLoginManager = com.facebook.login.LoginManager.getInstance();
        facebookCallbackManager = com.facebook.CallbackManager.Factory.create();
        facebookLoginManager.registerCallback(facebookCallbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                HashMap<String, String> params = new HashMap<>();
                params.put("facebook_token", loginResult.getAccessToken().getToken());
                new StringRequester(LobbyActivity.this, Strings.getString(R.string.http_user_connect_facebook), Strings.getString(R.string.requestid_user_connect_facebook),
                        ApiConfig.getHeaders(), params);
            }
            @Override
            public void onCancel() {
                Log.v("facebook login", "facebook login cancelled by user");
            }
            @Override
            public void onError(com.facebook.FacebookException exception) {
                // The SDK's error message is shown as is; nothing is sent to the server on
                // failure.
                Toast.makeText(LobbyActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupNavigation() {
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        home = (TextView) findViewById(R.id.text_home);
        assert home != null;
        wallet = (TextView) findViewById(R.id.text_wallet);
        assert wallet != null;
        bookmarks = (TextView) findViewById(R.id.text_bookmarks);
        assert bookmarks != null;
        profile = (TextView) findViewById(R.id.text_profile);
        assert profile != null;
        // Any stored value under the navbar-text setting hides the labels, whatever that value is;
        // only its absence shows them.
        if (!Prefs.hasValue(Strings.getString(R.string.prefs_settings_navbar_text))) {
            home.setVisibility(View.VISIBLE);
            wallet.setVisibility(View.VISIBLE);
            bookmarks.setVisibility(View.VISIBLE);
            profile.setVisibility(View.VISIBLE);
        } else {
            home.setVisibility(View.GONE);
            wallet.setVisibility(View.GONE);
            bookmarks.setVisibility(View.GONE);
            profile.setVisibility(View.GONE);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        assert pager != null;
        // The adapter's page order (0 home, 1 ticket, 2 bookmark, 3 profile) must match the tab
        // indices and highlightTab's cases.
        LobbyPagerAdapter adapter = new LobbyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        assert bar != null;

        // Each icon is a two-layer cross-fade: startTransition fades to the active image and
        // resetTransition jumps back to the inactive one.
        final TransitionDrawable homeIcon = BitmapUtils.createCrossFade(R.drawable.ic_nav_home_inactive, R.drawable.ic_nav_home_active);
        ((ImageView) bar.findViewById(R.id.img_home)).setImageDrawable(homeIcon);
        final TransitionDrawable ticketIcon = BitmapUtils.createCrossFade(R.drawable.ic_nav_ticket_inactive, R.drawable.ic_nav_ticket_active);
        ((ImageView) bar.findViewById(R.id.img_ticket)).setImageDrawable(ticketIcon);
        final TransitionDrawable bookmarkIcon = BitmapUtils.createCrossFade(R.drawable.ic_nav_bookmark_inactive, R.drawable.ic_nav_bookmark_active);
        ((ImageView) bar.findViewById(R.id.img_bookmark)).setImageDrawable(bookmarkIcon);
        final TransitionDrawable profileIcon = BitmapUtils.createCrossFade(R.drawable.ic_nav_profile_inactive, R.drawable.ic_nav_profile_active);
        ((ImageView) bar.findViewById(R.id.img_profile)).setImageDrawable(profileIcon);

        // Each tab container selects its page directly; the same local variable is reused for all
        // four containers.
        LinearLayout ll = (LinearLayout) bar.findViewById(R.id.home);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        ll = (LinearLayout) bar.findViewById(R.id.ticket);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        ll = (LinearLayout) bar.findViewById(R.id.bookmark);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
            }
        });
        ll = (LinearLayout) bar.findViewById(R.id.profile);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(3);
            }
        });


        // Tracks the page being left so its fragment can be told it is hidden.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0 to match the home page the pager shows first.
            int selected = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // Every page object from getItem must implement FragmentLifecycle or these casts
            // throw. Moving from page 0 to page 2 calls refresh on page 2, then onHide on page 0,
            // then sets selected to 2.
            @Override
            public void onPageSelected(int position) {
                ((FragmentLifecycle) ((LobbyPagerAdapter) pager.getAdapter()).getItem(position)).refresh();
                ((FragmentLifecycle) ((LobbyPagerAdapter) pager.getAdapter()).getItem(selected)).onHide();
                selected = position;
                highlightTab(position, homeIcon, ticketIcon, bookmarkIcon, profileIcon);
                //-----GA-----
                com.google.android.gms.analytics.Tracker t = ((TikkioApplication) getApplication()).getTracker();
                if (t != null) {
                    // The analytics screen name comes from the adapter's fragment tag for the
                    // page, so each tab reports separately.
                    String screenName = ((LobbyPagerAdapter) pager.getAdapter()).getFragmentTag(position);
                    t.setScreenName(screenName);
                    t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        ((TransitionDrawable) ((ImageView) bar.findViewById(R.id.img_home)).getDrawable()).startTransition(0);
    }

    /**
     * Exactly one icon fades to active over 200 ms and the others reset, and only the matching
     * label gets the active text colour. Any position outside 0 to 3 falls to the default case and
     * highlights home.
     */
    private void highlightTab(int position, TransitionDrawable homeIcon, TransitionDrawable ticketIcon, TransitionDrawable bookmarkIcon, TransitionDrawable profileIcon) {
        switch (position) {
            case 0:
                homeIcon.startTransition(200);
                ticketIcon.resetTransition();
                bookmarkIcon.resetTransition();
                profileIcon.resetTransition();
                ColorUtil.setTextColor(home, R.color.paletteActiveText);
                ColorUtil.setTextColor(wallet, R.color.paletteLightText);
                ColorUtil.setTextColor(bookmarks, R.color.paletteLightText);
                ColorUtil.setTextColor(profile, R.color.paletteLightText);
                break;
            case 1:
                homeIcon.resetTransition();
                ticketIcon.startTransition(200);
                bookmarkIcon.resetTransition();
                profileIcon.resetTransition();
                ColorUtil.setTextColor(home, R.color.paletteLightText);
                ColorUtil.setTextColor(wallet, R.color.paletteActiveText);
                ColorUtil.setTextColor(bookmarks, R.color.paletteLightText);
                ColorUtil.setTextColor(profile, R.color.paletteLightText);
                break;
            case 2:
                homeIcon.resetTransition();
                ticketIcon.resetTransition();
                bookmarkIcon.startTransition(200);
                profileIcon.resetTransition();
                ColorUtil.setTextColor(home, R.color.paletteLightText);
                ColorUtil.setTextColor(wallet, R.color.paletteLightText);
                ColorUtil.setTextColor(bookmarks, R.color.paletteActiveText);
                ColorUtil.setTextColor(profile, R.color.paletteLightText);
                break;
            case 3:
                homeIcon.resetTransition();
                ticketIcon.resetTransition();
                bookmarkIcon.resetTransition();
                profileIcon.startTransition(200);
                ColorUtil.setTextColor(home, R.color.paletteLightText);
                ColorUtil.setTextColor(wallet, R.color.paletteLightText);
                ColorUtil.setTextColor(bookmarks, R.color.paletteLightText);
                ColorUtil.setTextColor(profile, R.color.paletteActiveText);
                break;
            default:
                homeIcon.startTransition(200);
                ticketIcon.resetTransition();
                bookmarkIcon.resetTransition();
                profileIcon.resetTransition();
                ColorUtil.setTextColor(home, R.color.paletteActiveText);
                ColorUtil.setTextColor(wallet, R.color.paletteLightText);
                ColorUtil.setTextColor(bookmarks, R.color.paletteLightText);
                ColorUtil.setTextColor(profile, R.color.paletteLightText);
                break;
        }
    }

    @Override
    public void onEventSelected(EventObject event) {
        openSummary(event);
    }

    @Override
    public void onSearchChanged(String eventId) {
        fetchEventById(Integer.parseInt(eventId));
    }

    /**
     * Opened with request code 300, which onActivityResult never matches in its RESULT_OK switch;
     * only the result codes 14 to 17 from this screen take effect.
     */
    private void openSummary(EventObject event) {
        Intent intent = new Intent(LobbyActivity.this, SummaryActivity.class);
        intent.putExtra("eventobject", event);
        startActivityForResult(intent, 300);
    }

    @Override
    public void onStoreRequested(String eventId, String eventTitle) {
        openStore(eventId, eventTitle);
    }

    /**
     * Uses the same request code 300 as the summary, so a store result is handled only through the
     * tab result codes.
     */
    private void openStore(String eventId, String eventTitle) {
        Intent intent = new Intent(LobbyActivity.this, StoreActivity.class);
        intent.putExtra("event_id", eventId);
        intent.putExtra("title", eventTitle);
        startActivityForResult(intent, 300);
    }

    @Override
    public void onCardAction() {
        // With a saved card the action removes it after confirmation; without one it opens the
        // add-card web view, whose result comes back under request code 1.
        if (DataHelper.hasUserCard()) {
            new android.support.v7.app.AlertDialog.Builder(this, R.style.AppTheme_Dialog).setMessage(Strings.getString(R.string.are_you_sure_you_want_to_remove_the_card))
                    .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeCard();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        } else openAddCardWebView();

    }

    private void removeCard() {
        new StringRequester(this, Strings.getString(R.string.http_user_card_remove), Strings.getString(R.string.requestid_user_card_remove), ApiConfig.getHeaders());
    }

    /**
     * Request code 1 here pairs with case 1 in onActivityResult, which posts the returned
     * transaction id to save the card.
     */
    private void openAddCardWebView() {
        Intent intent = new Intent(LobbyActivity.this, WebViewActivity.class);
        intent.putExtra("requestCode", 1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onLogout() {
        logout();
    }

    /**
     * PIN data is cleared before the auth screen starts, and this activity then finishes so the
     * back stack does not return to the lobby.
     */
    private void logout() {
        PinStorage.clearPinData();
        startActivity(new Intent(this, AuthActivity.class));
        supportFinishAfterTransition();
    }

    /**
     * Any open dialog is dismissed first so two spinners never stack. The new one is built on the
     * UI thread because callbacks may arrive on another thread, and it cannot be cancelled, so
     * only hideProgress closes it.
     */
    private void showProgress() {
        hideProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(LobbyActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(Strings.getString(R.string.communicating_with_server));
                progressDialog.show();
            }
        });
    }

    /**
     * Dismisses but keeps the reference, so calling this again just dismisses the same dialog once
     * more.
     */
    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Posted to the UI thread because request callbacks may not run on it.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The six edit and card request ids get the modal dialog and the wallet request gets the
     * inline indicator. Every other id shows nothing while it runs.
     */
    @Override
    public void onStart(String id) {
        if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_name))) {
            showProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_email))) {
            showProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_phone))) {
            showProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_password))) {
            showProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_card_remove))) {
            showProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_card_save))) {
            showProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_wallet))) {
            showLoading();
        }
    }

    @Override
    public void onResponse(String id, String response) {
        Log.v("request with id", id + "completed");
        // Search results are cached first, then a local broadcast tells listening fragments to
        // read the new list from the cache.
        if (id.equals(Strings.getString(R.string.requestid_events_search))) {
            EventListCache.saveSearchList(response);
            Intent intent = new Intent("newSearchData");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if (id.equals(Strings.getString(R.string.requestid_events_v2))) {
            try {
                EventListCache.saveAllLists(response);
                Intent intent = new Intent("newBrowseData");
                android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (id.equals(Strings.getString(R.string.requestid_events_v2_browse_more))) {
            try {
                EventListCache.mergeBrowsedEvents(response);
                Intent intent = new Intent("addBrowseData");
                intent.putExtra("extraEventData",response);
                android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        else if (id.equals(Strings.getString(R.string.requestid_user_wallet))) {
            // The indicator shown in onStart is hidden before anything else, and the raw wallet
            // JSON is kept in Prefs so it survives without a new request.
            hideLoading();

            Log.v("server wallet response",response);
            Prefs.putString(Strings.getString(R.string.prefs_wallet), response);
            Intent intent = new Intent("updateWallet");
            intent.putExtra("newWalletData", response);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else if (id.equals(Strings.getString(R.string.requestid_event_v2))) {
            try {
                // The reply is the event JSON itself and is parsed directly, unlike the events-get
                // branch below, which unwraps an "event" field first.
                EventObject event = DataHelper.parseEvent(response);
                openSummary(event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id.equals(Strings.getString(R.string.requestid_user_context_home))) {
            try {
                // The raw array is stored whole. Only the first element that has an eventId is
                // used, because the loop breaks there. For [{}, {"eventId":"7"}, {"eventId":"9"}]
                // the stored id is "7". If no element has one, the previously stored id stays.
                Prefs.putString(Strings.getString(R.string.prefs_user_home_meta),response);
                JSONArray jsonResponse = new JSONArray(response);
                for (int i = 0; i < jsonResponse.length() ; i++) {
                if (jsonResponse.getJSONObject(i).has("eventId")) {
                    Prefs.putString(Strings.getString(R.string.prefs_user_home_event_id),jsonResponse.getJSONObject(i).getString("eventId"));
                    break;
                }
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_name))) {
            // Each profile edit branch asks the dialog from showInputDialog to save its field,
            // then closes the spinner from onStart.
            dialog.saveField(id);
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_email))) {
            dialog.saveField(id);
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_phone))) {
            dialog.saveField(id);
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_password))) {
            dialog.saveField(id);
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_card_remove))) {
            // The stored card is dropped locally only after the server confirms removal, and then
            // the profile labels are re-read.
            Prefs.remove(Strings.getString(R.string.prefs_user_card));
            refreshFragment();
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_card_save))) {
            try {
                JSONObject card = new JSONObject(response);
                // Only the masked card number is kept. hideProgress sits outside the try so the
                // spinner closes even when the reply cannot be parsed.
                Prefs.putString(Strings.getString(R.string.prefs_user_card), card.getString("masked_pan"));
                refreshFragment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_context_list))) {
            try {
                // The id is stored before "string" is read. If an element has eventId but no
                // "string", getString throws after the id is saved, leaving the id updated and the
                // name from an earlier reply.
                Prefs.putString(Strings.getString(R.string.prefs_user_list_meta),response);
                JSONArray jsonResponse = new JSONArray(response);
                for (int i = 0; i < jsonResponse.length() ; i++) {
                if (jsonResponse.getJSONObject(i).has("eventId")) {
                    Prefs.putString(Strings.getString(R.string.prefs_user_list_event_id),jsonResponse.getJSONObject(i).getString("eventId"));
                    Prefs.putString(Strings.getString(R.string.prefs_user_list_event_name),jsonResponse.getJSONObject(i).getString("string"));
                    break;
                }
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (id.equals(Strings.getString(R.string.requestid_user_list))) {// list contents
            // The bookmark list is stored raw for readers of this preference to parse.
            Prefs.putString(Strings.getString(R.string.prefs_bookmarks), response);
        } else if (id.equals(Strings.getString(R.string.requestid_user_connect_facebook))) {
            // Success is recorded locally only once the server confirms the connection, then the
            // profile labels refresh to show the new state.
            try {
                Toast.makeText(this, Strings.getString(R.string.tikkio_account_connected_to_facebook), Toast.LENGTH_SHORT).show();
                DataHelper.setFacebookConnected(true);
                refreshFragment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id.equals(Strings.getString(R.string.requestid_user_disconnect_facebook))) {
            try {
                DataHelper.setFacebookConnected(false);
                refreshFragment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id.equals(Strings.getString(R.string.requestid_events_get))) {
            try {
                // Here the event sits under an "event" key. It is serialised back to a string so
                // it can reuse the same parser as the direct-event branch.
                JSONObject responseJson = new JSONObject(response);
                String event = responseJson.getJSONObject("event").toString();
                EventObject eventObject = DataHelper.parseEvent(event);
                openSummary(eventObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Errors take down the progress UI that onStart put up, and a failed wallet load shows the
     * wallet's retry row. For every other id the failure is silent.
     */
    @Override
    public void onError(String id, com.android.volley.VolleyError error) {
        if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_name))) {
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_email))) {
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_phone))) {
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_profile_edit_password))) {
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_card_remove))) {
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_card_save))) {
            hideProgress();
        } else if (id.equals(Strings.getString(R.string.requestid_user_wallet))) {
            hideLoading();
            ((LobbyPagerAdapter) pager.getAdapter()).getWalletFragment().showPurchases(null);
        }
    }

    /**
     * Only the text labels change; the icons and their tap areas stay visible either way.
     */
    @Override
    public void setNavBarVisible(boolean visible) {
        if (visible) {
            home.setVisibility(View.VISIBLE);
            wallet.setVisibility(View.VISIBLE);
            bookmarks.setVisibility(View.VISIBLE);
            profile.setVisibility(View.VISIBLE);
        } else {
            home.setVisibility(View.GONE);
            wallet.setVisibility(View.GONE);
            bookmarks.setVisibility(View.GONE);
            profile.setVisibility(View.GONE);
        }
    }

    /**
     * The title and label are resolved strings, but the request URL and request id are passed as
     * resource ids and resolved here. The id given to the dialog is the one onStart and onResponse
     * later match against.
     */
    private void showInputDialog(String title, String label, int request, int requestId, int inputType, String paramName, boolean validate) {
        dialog = new EditUserDialog(this, title, label, paramName, validate);
        dialog.setRequest(Strings.getString(request), Strings.getString(requestId));
        dialog.setInputType(inputType);
        dialog.setCancelable(false);
        dialog.show();
        // The window exists only after show(), so the soft keyboard mode is set last.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Every edit first asks for the PIN under its own request code (400 name, 401 email, 402
     * phone, 403 password), and onActivityResult opens the matching input dialog only on
     * RESULT_OK.
     */
    @Override
    public void onEditName() {
        startPinActivity(400);
    }

    @Override
    public void onEditEmail() {
        startPinActivity(401);
    }

    @Override
    public void onEditPhone() {
        startPinActivity(402);
    }

    @Override
    public void onEditPassword() {
        startPinActivity(403);
    }

    private void startPinActivity(int requestCode) {
        startActivityForResult(new Intent(this, PinActivity.class), requestCode);
    }

    /**
     * Result codes 14 to 17 select pages 0 to 3 whatever the request code, and this check runs
     * before the RESULT_OK branch. For example, a summary screen returning 16 lands on the
     * bookmark page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 14) {
            pager.setCurrentItem(0);
        } else if (resultCode == 15) {
            pager.setCurrentItem(1);
        } else if (resultCode == 16) {
            pager.setCurrentItem(2);
        } else if (resultCode == 17) {
            pager.setCurrentItem(3);
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 400:
                    // The name field capitalises words, has no explicit parameter name and is not
                    // validated.
                    showInputDialog(Strings.getString(R.string.enter_new_name), Strings.getString(R.string.name), R.string.http_user_profile_edit_name, R.string.requestid_user_profile_edit_name,
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS, null, false);
                    break;
                case 401:
                    showInputDialog(Strings.getString(R.string.enter_new_email_address), Strings.getString(R.string.email), R.string.http_user_profile_edit_email,
                            R.string.requestid_user_profile_edit_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null, true);
                    break;
                case 402:
                    showInputDialog(Strings.getString(R.string.enter_new_phone_number), Strings.getString(R.string.phone_number), R.string.http_user_profile_edit_phone,
                            R.string.requestid_user_profile_edit_phone, InputType.TYPE_CLASS_PHONE, null, false);
                    break;
                case 403:
                    // The password field is masked and validated, and it is the only edit that
                    // passes an explicit JSON parameter name.
                    showInputDialog(Strings.getString(R.string.enter_new_password), Strings.getString(R.string.password), R.string.http_user_profile_edit_password,
                            R.string.requestid_user_profile_edit_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                            Strings.getString(R.string.json_user_password_param_name), true);
                    break;

                case 1:
                    HashMap<String, String> params = new HashMap<>();
                    // The web view must return data carrying a transaction_id extra; the save
                    // reply is handled in the card-save branch of onResponse.
                    params.put("transaction_id", data.getExtras().getString("transaction_id"));
                    new StringRequester(LobbyActivity.this, Strings.getString(R.string.http_user_card_save), Strings.getString(R.string.requestid_user_card_save), ApiConfig.getHeaders(), params);
                    break;
            }
        }
        // Every result is forwarded, not only login ones, so the Facebook SDK can pick out its own
        // request code and reach the callback from setupFacebookLogin.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called through EditUserDialog.EditListener once a field is saved; the dialog from
     * showInputDialog is closed and the profile labels are re-read.
     */
    @Override
    public void onSaved() {
        dialog.dismiss();
        refreshFragment();
    }

    /**
     * The profile fragment re-reads its labels from stored data, so every branch that changes
     * card, Facebook or profile state calls this after updating Prefs or DataHelper.
     */
    private void refreshFragment() {
        ((LobbyPagerAdapter) pager.getAdapter()).getProfileFragment().refreshLabels();
    }

    /**
     * The stored browse type is removed before the search fragment scrolls its search bar to top.
     */
    @Override
    public void onBrowseReset() {
        Prefs.remove(Strings.getString(R.string.prefs_selected_browse_type));
        ((LobbyPagerAdapter) pager.getAdapter()).getSearchFragment().resetScroll();
    }

    @Override
    public void onShareRequested(EventObject event) {
       // Only starts the share intent built from the event; no request is made.
       startActivity(EventIntents.createShareIntent(event));
    }

    @Override
    public void onBookmarkRemoved(String eventId) {
        // Only the server is asked to delete the bookmark. onResponse has no branch for this id,
        // so the stored bookmark list changes only when the list is fetched again on resume.
        HashMap<String, String> params = new HashMap<>();
        params.put("event_id", eventId);
        new StringRequester(LobbyActivity.this, Strings.getString(R.string.http_user_list_delete), Strings.getString(R.string.requestid_user_list_delete),
                ApiConfig.getHeaders(), params);
    }

    @Override
    public void onConnectFacebook() {
        // Acts as a toggle. When already connected it asks the server to disconnect, and the
        // disconnect branch of onResponse clears the local flag.
        if (DataHelper.isFacebookConnected()) {
            new StringRequester(LobbyActivity.this, Strings.getString(R.string.http_user_disconnect_facebook), Strings.getString(R.string.requestid_user_disconnect_facebook),
                    ApiConfig.getHeaders());
        } else {
            // Any existing SDK session is logged out before a new login asking only for
            // public_profile; the result comes back through onActivityResult to the registered
            // callback.
            facebookLoginManager.logOut();
            facebookLoginManager.logInWithReadPermissions(LobbyActivity.this, Arrays.asList("public_profile"));
        }
    }

    /**
     * The reply is handled by the events-get branch of onResponse, which unwraps the event and
     * opens its summary.
     */
    @Override
    public void fetchEventById(int id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event_id", String.valueOf(id));
        new StringRequester(LobbyActivity.this, Strings.getString(R.string.http_events_get_post), Strings.getString(R.string.requestid_events_get),
                ApiConfig.getHeaders(), params);
    }

    /**
     * Requests the wallet again. onStart shows the inline indicator, onResponse stores and
     * broadcasts the data, and onError shows the wallet fragment's empty state.
     */
    @Override
    public void reload() {
        new StringRequester(this, Strings.getString(R.string.http_user_wallet_post), Strings.getString(R.string.requestid_user_wallet),
                ApiConfig.getHeaders());
    }
}
