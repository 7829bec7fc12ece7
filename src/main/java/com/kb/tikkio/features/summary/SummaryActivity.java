/*
 * Shows one event passed in as a parcelable extra: its image, name, place, dates, description,
 * website and map position, plus wallet counts, store access and a bookmark toggle for signed-in
 * users. onCreate sets up the nav bar and then binds the event, and the map draws itself later in
 * onMapReady. The bookmark button sends a save or delete request; onResponse then flips the
 * event's bookmarked flag, redraws the button and refetches the user's list into prefs. Nav clicks
 * finish this screen with result codes 14 to 17, and onActivityResult passes the same codes on
 * when a started screen returns one.
 */
package com.kb.tikkio.features.summary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.auth.PinStorage;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.store.StoreActivity;
import com.kb.tikkio.network.BitmapLruCache;
import com.kb.tikkio.network.RequestManager;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.EventIntents;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontTextView;
import com.kb.tikkio.views.FadeInNetworkImageView;

import java.text.ParseException;
import java.util.HashMap;

/**
 * The activity is the callback for its own StringRequester calls, so every request result comes
 * back through onStart, onResponse and onError, told apart by request id.
 */
public class SummaryActivity extends BaseActivity implements OnMapReadyCallback, StringRequester.Callback {

    /**
     * Set in onCreate from the "eventobject" extra; the bookmark requests, the map callback and
     * the store launch all read it later.
     */
    private EventObject event;
    /**
     * These three views are fields because refreshBookmarkIcon updates them after a bookmark
     * request returns, outside bindEvent.
     */
    private FrameLayout remindersButtonContainer;
    private CustomFontTextView reminderText;
    private ImageView reminderIcon;

    @Override
    protected void onResume() {
        super.onResume();
        Tracker mTracker = ((TikkioApplication) getApplication()).getTracker();

        // Nothing is reported when the application has no tracker, or there is no event or it
        // has no name.
        if (mTracker != null && event != null && event.getName() != null) {
            // Two screen views are sent on each qualifying resume: one under a fixed summary name
            // and one under the event's own name.
            mTracker.setScreenName("SummaryActivity:Event summary");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            mTracker.setScreenName("SummaryActivity:" + event.getName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }

    }

    /**
     * The labels under the nav icons are shown only when the navbar-text preference is unset.
     */
    private void setupNavbar() {

        // text under nav icons
        TextView textHome = (TextView) findViewById(R.id.text_home);
        assert textHome != null;

        TextView textWallet = (TextView) findViewById(R.id.text_wallet);
        assert textWallet != null;

        TextView textBookmarks = (TextView) findViewById(R.id.text_bookmarks);
        assert textBookmarks != null;

        TextView textProfile = (TextView) findViewById(R.id.text_profile);
        assert textProfile != null;

        if (!Prefs.hasValue(Strings.getString(R.string.prefs_settings_navbar_text))) {
            textHome.setVisibility(View.VISIBLE);
            textWallet.setVisibility(View.VISIBLE);
            textBookmarks.setVisibility(View.VISIBLE);
            textProfile.setVisibility(View.VISIBLE);
        } else {
            textHome.setVisibility(View.GONE);
            textWallet.setVisibility(View.GONE);
            textBookmarks.setVisibility(View.GONE);
            textProfile.setVisibility(View.GONE);

        }

        // nav icon clicks
        LinearLayout homeLayout = (LinearLayout) findViewById(R.id.home);
        assert homeLayout != null;
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each nav tab finishes with its own code: home 14, ticket 15, bookmarks 16,
                // profile 17. onActivityResult forwards these same four codes when a child screen
                // ends with one.
                setResult(14);
                finish();
            }
        });

        LinearLayout ticketLayout = (LinearLayout) findViewById(R.id.ticket);
        assert ticketLayout != null;
        ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(15);
                finish();
            }
        });

        LinearLayout bookmarkLayout = (LinearLayout) findViewById(R.id.bookmark);
        assert bookmarkLayout != null;
        bookmarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(16);
                finish();
            }
        });

        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.profile);
        assert profileLayout != null;
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(17);
                finish();
            }
        });

    }

    private void bindEvent(final EventObject eventObject) {

        // A new cache and loader are created on each bind; they share only the request queue from
        // RequestManager.
        BitmapLruCache cache = new BitmapLruCache();
        ImageLoader mImageLoader = new ImageLoader(RequestManager.getInstance().getRequestQueue(), cache);

        // event image
        FadeInNetworkImageView image = (FadeInNetworkImageView) findViewById(R.id.image);
        assert image != null;

        // A value that already contains the http base is used as is. Anything else gets the base
        // and the event-image path put in front, so "a.jpg" becomes base + image path + "a.jpg".
        String url = eventObject.getImage();
        if (!url.contains(Strings.getString(R.string.http_base)))
            url = Strings.getString(R.string.http_base) +
                    Strings.getString(R.string.http_event_image) +
                    eventObject.getImage();
        image.setImageUrl(url, mImageLoader);

        // event name
        CustomFontTextView name = (CustomFontTextView) findViewById(R.id.event_name);
        assert name != null;
        name.setText(eventObject.getName());

        // location
        CustomFontTextView location = (CustomFontTextView) findViewById(R.id.location);
        assert location != null;
        location.setText(eventObject.getLocation());

        // date range
        CustomFontTextView date = (CustomFontTextView) findViewById(R.id.date_full);
        assert date != null;

        // If the date range fails to parse, the view keeps whatever the layout sets and the rest
        // of the binding carries on.
        try {
            date.setText(
                    eventObject.getDateRange()
            );
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // doors open at
        CustomFontTextView time = (CustomFontTextView) findViewById(R.id.time);
        assert time != null;
        String text = Strings.getString(R.string.doors_open_at);
        // If the start time fails to parse, the label shows only the doors-open string with no
        // time after it.
        try {
            text = text + " " + eventObject.getStartTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        time.setText(text);

        // arrival, start and calendar
        try {

            // A null or empty ticket status hides the arrival and start row and wires up the
            // calendar link. Any other status hides the calendar link and is shown as the start
            // text instead. A ParseException from reading the status skips the rest of this block.
            if (eventObject.getTicketStatus() == null || eventObject.getTicketStatus().equals("")) {
                // no ticketstatus: show add to google cal button
                LinearLayout arrivalStartLayout = (LinearLayout) findViewById(R.id.arr_start_container);
                arrivalStartLayout.setVisibility(View.GONE);

                CustomFontTextView addToCalendar = (CustomFontTextView) findViewById(R.id.calendar_text);
                assert addToCalendar != null;
                addToCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens a prefilled calendar event with ALL_DAY false, so the begin
                            // and end millis are used. The description is sent as well. If
                            // either time fails to parse, nothing is launched.
                            Intent calIntent = new Intent(Intent.ACTION_EDIT);
                            // The item MIME type asks the system for an editor of a single
                            // calendar event.
                            calIntent.setType("vnd.android.cursor.item/event");
                            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                    eventObject.getStartMillis());
                            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventObject.getEndMillis());

                            calIntent.putExtra(CalendarContract.Events.TITLE, eventObject.getName());
                            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, eventObject.getDescription());
                            calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);

                            startActivity(calIntent);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // ticketstatus: show status in "start" layout
                LinearLayout addToCalendarLayout = (LinearLayout) findViewById(R.id.add_to_calendar_container);
                addToCalendarLayout.setVisibility(View.GONE);
                CustomFontTextView start = (CustomFontTextView) findViewById(R.id.start);
                start.setText(eventObject.getTicketStatus());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // description
        CustomFontTextView description = (CustomFontTextView) findViewById(R.id.description);
        assert description != null;
        description.setText(eventObject.getDescription());


        // eventpage
        CustomFontTextView homepage = (CustomFontTextView) findViewById(R.id.homepage);
        assert homepage != null;
        // The website is opened as a URL. The link is set up only when it is non-empty; otherwise
        // its visibility stays as the layout defines it.
        if (eventObject.getWebsite().length() > 0) {
            homepage.setVisibility(View.VISIBLE);
            homepage.setText(eventObject.getWebsite());
            homepage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(eventObject.getWebsite()));
                    startActivity(i);
                }
            });
        }

        // googlemaps
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(this);


        // button container
        LinearLayout container = (LinearLayout) findViewById(R.id.container_buy_button);
        assert container != null;

        // buy
        CustomFontTextView buy = (CustomFontTextView) findViewById(R.id.buy_button);
        assert buy != null;

        // send
        CustomFontTextView send = (CustomFontTextView) findViewById(R.id.gift_button);
        assert send != null;

        // share
        CustomFontTextView share = (CustomFontTextView) findViewById(R.id.share_button);
        assert share != null;
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onActivityResult checks only the result code, so after sharing this screen
                // finishes only if the share target returns 14 to 17.
                startActivityForResult(
                            EventIntents.createShareIntent(eventObject),
                            400);
            }
        });

        // remove from bookmarks
        remindersButtonContainer = (FrameLayout) findViewById(R.id.reminders_button_container);
        assert remindersButtonContainer != null;

        reminderIcon = (ImageView) findViewById(R.id.reminder_icon);
        assert reminderIcon != null;

        reminderText = (CustomFontTextView) findViewById(R.id.reminder_text);
        assert reminderText != null;

        // different layout for non-users
        if (PinStorage.hasPinForUser()) {

            // check if it exists in localstorage bookmarkselection in DB
            eventObject.setBookmarked(DataHelper.isBookmarked(eventObject.getId()));

            //get quantities from DB and show quantity boxes
            String counts[] = DataHelper.getWalletCounts(eventObject.getId());

            // The three counts are the ticket, drink and product entries in that order, each
            // compared with the string "x 0". The header row is hidden only when all three match;
            // for example "x 2", "x 0", "x 0" still shows it.
            LinearLayout quantityLayout = (LinearLayout) findViewById(R.id.header_container);
            assert quantityLayout != null;
            if (counts[0].equals("x 0") && counts[1].equals("x 0") && counts[2].equals("x 0")) {
                // nothing in header
                quantityLayout.setVisibility(View.GONE);
            } else {
                quantityLayout.setVisibility(View.VISIBLE);


                // ticketcount
                CustomFontTextView ticketCount = (CustomFontTextView) findViewById(R.id.ticket_quantity);
                assert ticketCount != null;
                ticketCount.setText(counts[0]);

                // drinkcount
                CustomFontTextView drinkCount = (CustomFontTextView) findViewById(R.id.drink_quantity);
                assert drinkCount != null;
                drinkCount.setText(counts[1]);


                // productcount
                CustomFontTextView productCount = (CustomFontTextView) findViewById(R.id.product_quantity);
                assert productCount != null;
                productCount.setText(counts[2]);

            }

            // The whole container and the buy label both open the store for this event.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore(eventObject.getId());
                }
            });
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore(eventObject.getId());
                }
            });

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For signed-in users, gifting only shows a not-ready message.
                    Toast.makeText(SummaryActivity.this, Strings.getString(R.string.function_not_yet_ready), Toast.LENGTH_SHORT).show();
                }
            });

            remindersButtonContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The request chosen follows the local flag. The flag itself changes only in
                    // onResponse after a successful answer, so a failed request leaves the button
                    // as it was.
                    if (eventObject.isBookmarked()) {
                        removeBookmark();

                    } else {
                        addBookmark();
                    }
                }
            });


        } else {
            // if not logged in
            Toolbar toolbar = (Toolbar) findViewById(R.id.navbar);
            // Signed-out users lose the nav bar, the purchase header, the quantity boxes, the buy
            // container and the bookmark button. Buy and send stay visible but greyed out, and
            // they only show a toast.
            assert toolbar != null;
            toolbar.setVisibility(View.GONE);

            // disable purchases
            LinearLayout quantityLayout = (LinearLayout) findViewById(R.id.header_container);
            assert quantityLayout != null;
            quantityLayout.setVisibility(View.GONE);

            // show not-logged-in header
            CustomFontTextView header = (CustomFontTextView) findViewById(R.id.my_purchases_text);
            assert header != null;
            header.setText(Strings.getString(R.string.not_logged_in));

            LinearLayout quantities = (LinearLayout) findViewById(R.id.quantity_container);
            assert quantities != null;
            quantities.setVisibility(View.GONE);


            container.setVisibility(View.GONE);

            // disable buy button and show dialog when clicked
            buy.setTextColor(ColorUtil.getColor(R.color.paletteInactiveText));
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(
                            SummaryActivity.this,
                            Strings.getString(R.string.you_must_be_logged_in_to_perform_purchases),
                            Toast.LENGTH_SHORT).show();
                }
            });

            // hide bookmark button
            remindersButtonContainer.setVisibility(View.GONE);

            send.setTextColor(ColorUtil.getColor(R.color.paletteInactiveText));
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(
                            SummaryActivity.this,
                            Strings.getString(R.string.you_must_be_logged_in_to_send_gift),
                            Toast.LENGTH_SHORT).show();
                }
            });

        }
        // This runs in both branches. For signed-out users the flag is not read from the database,
        // so the hidden button reflects the value the parcel carried.
        refreshBookmarkIcon();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        setupNavbar();

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The activity must be started with extras. The event is read from the "eventobject"
        // parcelable, and binding is skipped when it is absent.
        event = b.getParcelable("eventobject");

        if (event != null) {
            bindEvent(event);
        }

    }


    /**
     * Builds the delete request with the event id and this activity as callback; its result
     * arrives in onResponse under the delete request id.
     */
    private void removeBookmark() {

        HashMap<String, String> params = new HashMap<>();
        params.put("event_id", event.getId());

        new StringRequester(
                this,
                Strings.getString(R.string.http_user_list_delete),
                Strings.getString(R.string.requestid_user_list_delete),
                ApiConfig.getHeaders(),
                params);

    }


    /**
     * Mirrors removeBookmark with the save endpoint and save request id, using the same event_id
     * parameter.
     */
    private void addBookmark() {

        HashMap<String, String> params = new HashMap<>();
        params.put("event_id", event.getId());

        new StringRequester(
                this,
                Strings.getString(R.string.http_user_list_save),
                Strings.getString(R.string.requestid_user_list_save),
                ApiConfig.getHeaders(),
                params);

    }


    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // add a marker at the event and move the camera
        LatLng position = new LatLng(
                event.getLatitude(),
                event.getLongitude());

        // The map toolbar is turned off and zoom buttons are turned on. The camera is centred on
        // the event at zoom 12, and the marker shows the name as its title and the location as its
        // snippet.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        googleMap.moveCamera(
                com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 12));
        googleMap.addMarker(new MarkerOptions()
                .title(event.getName())
                .snippet(event.getLocation())
                .position(position));

    }


    /**
     * Starts the store with request code 300. The store gets the event id, and the event's name as
     * its title.
     */
    private void openStore(String event_id) {
        Intent i = new Intent(this, StoreActivity.class);
        i.putExtra("event_id", event_id);
        i.putExtra("title", event.getName());
        startActivityForResult(i, 300);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result code is checked, not the request code, so any screen started from here
        // that ends with 14 to 17 makes this screen finish with the same code. That passes the nav
        // choice back to the caller.
        if (resultCode == 14) {
            setResult(14);
            finish();

        } else if (resultCode == 15) {
            setResult(15);
            finish();

        } else if (resultCode == 16) {
            setResult(16);
            finish();

        } else if (resultCode == 17) {
            setResult(17);
            finish();
        }
    }

    /**
     * Nothing is shown while a request is starting.
     */
    @Override
    public void onStart(String requestId) {

    }

    @Override
    public void onResponse(String requestId, String response) {
        // A successful save or delete flips the local flag, redraws the button and refetches the
        // full user list. When that list arrives, it is stored in prefs under the bookmarks key.
        if (requestId.equals(Strings.getString(R.string.requestid_user_list_save))) {

            new StringRequester(this,
                    Strings.getString(R.string.http_user_list),
                    Strings.getString(R.string.requestid_user_list),
                    ApiConfig.getHeaders());

            // if successful: refresh to show X
            event.setBookmarked(true);
            refreshBookmarkIcon();

        } else if (requestId.equals(Strings.getString(R.string.requestid_user_list_delete))) {
            // if successful: refresh to show +
            event.setBookmarked(false);

            new StringRequester(this,
                    Strings.getString(R.string.http_user_list),
                    Strings.getString(R.string.requestid_user_list),
                    ApiConfig.getHeaders());

            refreshBookmarkIcon();

        } else if (requestId.equals(Strings.getString(R.string.requestid_user_list))) {
            // save bookmark data to prefs
            Prefs.putString(
                    Strings.getString(R.string.prefs_bookmarks),
                    response);
        }
    }

    /**
     * Shows the cancel icon with the remove text when the event is bookmarked, and the bookmark
     * icon with the add text otherwise. bindEvent must have assigned the two view fields first.
     */
    private void refreshBookmarkIcon() {

        if (event.isBookmarked()) {
            reminderIcon.setImageResource(R.drawable.ic_big_cancel);
            reminderText.setText(R.string.remove_from_my_bookmarks);
        } else {
            reminderIcon.setImageResource(R.drawable.ic_big_bookmark_active);
            reminderText.setText(R.string.add_to_my_bookmarks);
        }


    }

    /**
     * Errors are ignored, so a failed save, delete or list fetch leaves the flag, the icon and the
     * stored prefs unchanged.
     */
    @Override
    public void onError(String requestId, VolleyError error) {

    }
}
