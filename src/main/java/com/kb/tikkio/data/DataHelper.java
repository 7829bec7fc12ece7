/*
 * Static helpers that read user data and cached JSON from Prefs under keys taken from string
 * resources, and that turn JSON responses into app model objects. The search, browse and bookmark
 * lists are each unpacked to an array, and each element goes through parseEvent, so all three
 * share the same field rules. parseTickets and parseMyEvents build the parent and child items for
 * expandable recycler lists, while buildColoredText and buildWelcomeText produce colored Spannable
 * text. Wallet counts, bookmark checks and Facebook connection state are read from JSON strings
 * stored in Prefs. Some of these readers catch JSONException and return defaults, while the
 * parsers pass it to the caller.
 */
package com.kb.tikkio.data;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.kb.tikkio.R;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.lobby.EventSection;
import com.kb.tikkio.features.lobby.PurchaseItem;
import com.kb.tikkio.features.store.CategoryItem;
import com.kb.tikkio.features.store.TicketItem;
import com.kb.tikkio.util.BitmapUtils;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Data helper class for tikkio
 *
 */
public class DataHelper {
    // Users basic information
    public static String getUserName() {
        // Defaults to an empty string when unset, unlike getUserEmail and getUserCard, which go
        // through getStringOrNull.
        return Prefs.getStringOrDefault(Strings.getString(R.string.prefs_user_name), "");
    }

    public static String getUserEmail() {
        return Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_email));
    }

    public static String getUserPhone() {
        // Checks hasValue first so an unset phone becomes an empty string instead of the
        // getStringOrNull result; the key resource is resolved twice.
        return Prefs.hasValue(Strings.getString(R.string.prefs_user_phone)) ? Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_phone))
                : "";
    }

    public static String getUserCard() {
        return Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_card));
    }

    public static Bitmap getUserQrCode() {
        // Decodes the stored QR string into a new Bitmap through BitmapUtils on every call;
        // nothing is cached here.
        return BitmapUtils.decodeBase64(Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_qr)));
    }

    public static boolean hasUserCard() {
        // Same lookup as getUserCard, reduced to a null check.
        return Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_card)) != null;
    }

    /**
     * Parse the JSON object for the list of live events from string
     *
     * @param jsonResult JSON object as string
     * @return list of event objects
     * @throws JSONException
     * @throws ParseException
     */
    public static List<EventObject> parseEventList(String jsonResult) throws JSONException,
            ParseException {
        List<EventObject> newEventList = new ArrayList<>();
        // Null or empty input returns an empty list instead of throwing.
        if (jsonResult != null && jsonResult.length() > 0) {

            // Logs the whole raw response at verbose level before parsing.
            Log.v("resultB4Json", jsonResult);
            JSONObject jsonObj = new JSONObject(jsonResult);
            // Expects a top-level object that holds the events array. A missing key throws
            // JSONException and discards any partial result.
            JSONArray eventsArray = jsonObj.getJSONArray(Strings.getString(R.string.json_events_search));
            int length = eventsArray.length();
            JSONObject eventObj;
            for (int i = 0; i < length; i++) {
                eventObj = eventsArray.getJSONObject(i);
                // Each element is turned back into a string because parseEvent takes a string, and
                // it is parsed again there.
                EventObject event = parseEvent(eventObj.toString());
                newEventList.add(event);
            }
        }
        return newEventList;
    }

    /**
     * Check if facebook is already connected
     *
     * @return boolean for facebook connection
     */
    public static boolean isFacebookConnected() {
        // Stays false when no connections JSON is stored, when it cannot be parsed, or when it has
        // no facebook key, because getBoolean then throws and the exception is caught below.
        boolean isActive = false;
        try {
            if (Prefs.hasValue(Strings.getString(R.string.prefs_user_connections))) {
                JSONObject jsonObject = new JSONObject(Prefs.getStringOrNull(Strings.getString(R.string
                        .prefs_user_connections)));
                isActive = jsonObject.getBoolean("facebook");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isActive;
    }

    /**
     * Set facebook connection status to preferences
     *
     * @param active boolean whether facebook is connected or not
     * @throws JSONException
     */
    public static void setFacebookConnected(boolean active) throws JSONException {
        // Reads, modifies and rewrites the connections object so its other entries are kept. A
        // malformed stored value throws JSONException to the caller before anything is written.
        JSONObject jsonObject = new JSONObject(Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_connections)));
        jsonObject.put("facebook", active);
        Prefs.putString(Strings.getString(R.string.prefs_user_connections), jsonObject.toString());
    }

    /**
     * Parse list of events in categories, specific category and location based order
     *
     * @param jsonResult JSON object as string
     * @return List of EventObject's
     * @throws JSONException
     */
    public static List<EventObject> parseBrowseEvents(String jsonResult) throws JSONException {
        List<EventObject> newEventList = new ArrayList<>();
        if (jsonResult != null && jsonResult.length() > 0) {
            // Starts empty so that input which is neither an array nor an object, such as a bare
            // number, returns an empty list.
            JSONArray eventsArray = new JSONArray();

            Log.v("resultB4Json", jsonResult);

            // nextValue parses only the first value to decide the shape, and the full text is then
            // parsed again in the chosen form.
            Object json = new JSONTokener(jsonResult).nextValue();
            if (json instanceof JSONArray) {
                eventsArray = new JSONArray(jsonResult);
            } else if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(jsonResult);
                // For the object form, the key is the browse type last saved in Prefs: if Prefs
                // holds type T, the events come from obj[T]. A missing key throws JSONException.
                eventsArray = obj.getJSONArray(Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type)));
            }
            int length = eventsArray.length();
            JSONObject eventObj;
            for (int i = 0; i < length; i++) {
                eventObj = eventsArray.getJSONObject(i);
                EventObject event = parseEvent(eventObj.toString());
                newEventList.add(event);
            }
        }

        return newEventList;
    }

    /**
     * Parse single event from JSONObject string
     *
     * @param jsonObject String for a single event
     * @return event object
     * @throws JSONException
     */
    public static EventObject parseEvent(String jsonObject) throws JSONException {
        JSONObject json = new JSONObject(jsonObject);
        EventObject event = new EventObject();
        // Each getString here throws JSONException when its key is absent, so every one of these
        // fields is required.
        event.setId(json.getString(Strings.getString(R.string.json_events_event_id)));
        event.setName(json.getString(Strings.getString(R.string.json_events_name)));
        event.setImage(json.getString(Strings.getString(R.string.json_events_image)));
        // Coordinates arrive as strings. A non-numeric value throws the unchecked
        // NumberFormatException from parseDouble.
        event.setLatitude(Double.parseDouble(json.getString(Strings.getString(R.string.json_events_latitude))));
        event.setLongitude(Double.parseDouble(json.getString(Strings.getString(R.string.json_events_longitude))));
        event.setDescription(json.getString(Strings.getString(R.string.json_events_description)));
        event.setLocation(json.getString(Strings.getString(R.string.json_events_location)));
        event.setStartDate(json.getString(Strings.getString(R.string.json_events_time_start)));
        event.setEndDate(json.getString(Strings.getString(R.string.json_events_time_end)));
        event.setWebsite(json.getString(Strings.getString(R.string.json_events_website)));
        event.setSlug(json.getString(Strings.getString(R.string.json_events_slug)));
        // Ticket status is optional: it stays unset when the key is absent or its value is an
        // empty string.
        if (json.has(Strings.getString(R.string.json_event_show_start_string)) && !(json.getString(Strings.getString(R.string.json_event_show_start_string))).equals("")) {
            event.setTicketStatus(json.getString(Strings.getString(R.string.json_event_show_start_string)));
        }
        // Only the integer 1 sets the flag. Absence, 0 or any other number gives false, and a
        // non-numeric value throws JSONException.
        if (json.has(Strings.getString(R.string.json_events_user_has_ticket)) && json.getInt(Strings.getString(R.string.json_events_user_has_ticket)) == 1) {
            event.setHasTicket(true);
        } else {
            event.setHasTicket(false);
        }

        // Same rule as the ticket flag: only 1 marks the event as bookmarked.
        if (json.has(Strings.getString(R.string.json_events_is_bookmarked)) && json.getInt(Strings.getString(R.string.json_events_is_bookmarked)) == 1) {
            event.setBookmarked(true);
        } else {
            event.setBookmarked(false);
        }

        return event;
    }

    /**
     * Parse the list of tickets and products from event object as string
     *
     * @param jsonObject String for the defined event
     * @return List of CategoryItem's
     * @throws JSONException
     */
    public static List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> parseTickets(String jsonObject) throws JSONException {
        JSONObject jsonObj = new JSONObject(jsonObject);
        // Both arrays must be present, even if empty; a missing key throws before any item is
        // built.
        JSONArray ticketsArray = jsonObj.getJSONArray(Strings.getString(R.string.json_event_tickets));
        JSONArray productsArray = jsonObj.getJSONArray(Strings.getString(R.string.json_event_products));

        List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> ticketsList = new ArrayList<>();

        JSONObject ticketObj;
        CategoryItem ticketCategory = new CategoryItem();
        ticketCategory.setName(Strings.getString(R.string.tickets));
        int ticketsLength = ticketsArray.length();
        List<TicketItem> category = new ArrayList<>();
        for (int i = 0; i < ticketsLength; i++) {
            ticketObj = ticketsArray.getJSONObject(i);
            // Price and quantity_left are strings parsed to int. The fourth argument is always 0
            // here, and extra_fields and seatmap must be integers.
            TicketItem ticket = new TicketItem(ticketObj.getString("ticket_id"),
                    ticketObj.getString("name"),
                    Integer.parseInt(ticketObj.getString("price")),
                    0,
                    Integer.parseInt(ticketObj.getString("quantity_left")),
                    ticketObj.getString("description"),
                    ticketObj.getInt("extra_fields"),
                    ticketObj.getInt("seatmap"));
            category.add(ticket);
        }
        ticketCategory.setItems(category);
        // An empty tickets array leaves out the Tickets heading, so the result holds zero, one or
        // two categories.
        if (ticketsLength > 0) {
            ticketsList.add(ticketCategory);
        }

        CategoryItem productsCategory = new CategoryItem();
        productsCategory.setName(Strings.getString(R.string.other));
        JSONObject productObj;
        int productsLength = productsArray.length();
        List<TicketItem> productCategory = new ArrayList<>();
        for (int i = 0; i < productsLength; i++) {
            productObj = productsArray.getJSONObject(i);
            // Products are keyed by product_id and pass 0 where tickets pass extra_fields and
            // seatmap.
            TicketItem product = new TicketItem(productObj.getString("product_id"),
                    productObj.getString("name"),
                    Integer.parseInt(productObj.getString("price")),
                    0,
                    Integer.parseInt(productObj.getString("quantity_left")),
                    productObj.getString("description"),
                    0,
                    0);
            productCategory.add(product);
        }
        productsCategory.setItems(productCategory);
        // When both arrays have items, the products category comes after the tickets category.
        if (productsLength > 0) {
            ticketsList.add(productsCategory);
        }
        return ticketsList;
    }

    /**
     * Parse all the tickets and products user may have purchased
     *
     * @param jsonObject String for all the items
     * @return List of Category items
     * @throws JSONException
     */
    public static List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> parseMyEvents(String jsonObject) throws JSONException {
        List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> ticketsList = new ArrayList<>();

        JSONObject jsonObj = new JSONObject(jsonObject);

        // Builds one EventSection per event, in array order. Each event needs event_id, name, date
        // and an items array.
        JSONArray eventsArray = jsonObj.getJSONArray("events");
        int eventsLength = eventsArray.length();

        for (int i = 0; i < eventsLength; i++) {

            // Define new event section
            EventSection eventSection = new EventSection();
            // Event id
            eventSection.setEventId(eventsArray.getJSONObject(i).getString("event_id"));
            // Event name
            eventSection.setTitle(eventsArray.getJSONObject(i).getString("name"));
            // Event date
            eventSection.setDate(eventsArray.getJSONObject(i).getString("date"));

            // Get list of purchased items for event
            List<PurchaseItem> cartItemList = new ArrayList<>();

            // Get amount of items in list
            int itemsLength = eventsArray.getJSONObject(i).getJSONArray("items").length();
            for (int j = 0; j < itemsLength; j++) {
                JSONObject cartItemObj = eventsArray.getJSONObject(i).getJSONArray("items").getJSONObject(j);
                // Any one of the four seat keys selects the seated form, but all four are then
                // read with getString, so an item with only some of them throws JSONException.
                if (cartItemObj.has("seat") || cartItemObj.has("section") || cartItemObj.has("field") || cartItemObj.has("row")) {
                    String seat = cartItemObj.getString("seat");
                    String row = cartItemObj.getString("row");
                    String section = cartItemObj.getString("section");
                    String field = cartItemObj.getString("field");
                    PurchaseItem ticket = new PurchaseItem(cartItemObj.getString("type"),
                            cartItemObj.getString("name"),
                            cartItemObj.getInt("quantity"),
                            seat,
                            row,
                            section,
                            field);
                    cartItemList.add(ticket);
                } else {
                    // Items with none of the seat keys use the short constructor, which takes only
                    // type, name and quantity.
                    PurchaseItem ticket = new PurchaseItem(cartItemObj.getString("type"),
                            cartItemObj.getString("name"),
                            cartItemObj.getInt("quantity"));
                    cartItemList.add(ticket);
                }
            }

            eventSection.setChildren(cartItemList);
            ticketsList.add(eventSection);
        }

        return ticketsList;
    }

    /**
     * Build text from parts, highlighting the part that is not of type "text"
     *
     * @param metaJson JSON array of text parts as string
     * @param color    color resource used to highlight the text
     * @return Spannable text
     * @throws JSONException
     */
    public static Spannable buildColoredText(String metaJson, int color) throws JSONException {
        JSONArray jsonArray = new JSONArray(metaJson);
        String textBeforeEvent = "";
        String eventName = "";
        String textAfterEvent = "";
        int arrayLength = jsonArray.length();
        // Text parts seen before any non-text part go in front of the highlight, and later ones go
        // after it. A later non-text part replaces the name, and the text before it stays in the
        // after part. Example: [text "A ", event "Gig", text " now"] gives "A Gig now", with
        // characters 2 to 5 colored.
        for (int i = 0; i < arrayLength; i++) {
            if (jsonArray.getJSONObject(i).getString("type").equals("text")) {
                // This also tests for an empty name, so a non-text part whose string is empty does
                // not end the leading text.
                if (eventName.length() == 0) {
                    textBeforeEvent += jsonArray.getJSONObject(i).getString("string");

                } else {
                    textAfterEvent += jsonArray.getJSONObject(i).getString("string");
                }
            } else {
                eventName = jsonArray.getJSONObject(i).getString("string");
            }
        }
        SpannableString spannableString = new SpannableString(textBeforeEvent + eventName + textAfterEvent);
        // color is a resource id, which ColorUtil.getColor resolves to a color value.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ColorUtil.getColor(color));
        spannableString.setSpan(foregroundColorSpan, textBeforeEvent.length(), textBeforeEvent.length() + eventName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Find event id from the parts of a text
     *
     * @param metaArray JSON array of text parts
     * @return event id, or -1 if not found
     * @throws JSONException
     */
    public static int findEventId(JSONArray metaArray) throws JSONException {
        // Returns the eventId of the first part typed exactly "event" and ignores later ones; -1
        // means no such part exists. Unlike buildColoredText, other non-text types are not
        // matched.
        int eventId = -1;
        int arrayLength = metaArray.length();
        for (int i = 0; i < arrayLength; i++) {
            if (metaArray.getJSONObject(i).getString("type").equals("event")) {
                eventId = metaArray.getJSONObject(i).getInt("eventId");

                return eventId;
            }
        }

        return eventId;
    }

    /**
     * Build welcome text and style it
     *
     * @return styled welcome text
     */
    public static Spannable buildWelcomeText() {
        //styling welcome animation text
        String welcomeText = Strings.getString(R.string.welcome);
        String toTikkioText = Strings.getString(R.string.to_tikkio);
        SpannableString welcomeSpannableString = new SpannableString(welcomeText + " " + toTikkioText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(ColorUtil.getColor(R.color.paletteInactiveText));
        // Only the welcome part is colored, from offset 0 to its length. The space and the second
        // part keep the default color, so a 7-character welcome text colors characters 0 to 6.
        welcomeSpannableString.setSpan(fcs, 0, welcomeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return welcomeSpannableString;
    }

    /**
     * Get specific events wallet items
     *
     * @param eventId String for the event
     * @return Array of string including the count for tickets, cards and purchases
     */
    public static String[] getWalletCounts(String eventId) {
        // Index 0 collects ticket quantities and index 2 the quantities of every other type.
        // Counts start at zero, so an empty wallet or an unknown event gives zero counts.
        int[] intWallet = {0, 0, 0};
        String[] wallet = new String[intWallet.length];

        if (Prefs.hasValue(Strings.getString(R.string.prefs_wallet))) {
            try {
                JSONObject jsonObj = new JSONObject(Prefs.getStringOrNull(Strings.getString(R.string.prefs_wallet)));
                JSONArray eventsArray = jsonObj.getJSONArray(Strings.getString(R.string.json_wallet_events));
                int length = eventsArray.length();
                JSONObject itemObj;
                for (int i = 0; i < length; i++) {
                    // Only the first wallet event whose id matches is counted, and the break below
                    // ends the scan there.
                    if (eventsArray.getJSONObject(i).getString(Strings.getString(R.string.json_event_event_id)).equals(eventId)) {
                        JSONArray itemsArray = eventsArray.getJSONObject(i).getJSONArray(Strings.getString(R.string.json_wallet_items));
                        int itemsLength = itemsArray.length();
                        for (int j = 0; j < itemsLength; j++) {
                            itemObj = itemsArray.getJSONObject(j);
                            // Every type string other than "ticket" goes to the last slot.
                            switch (itemObj.getString(Strings.getString(R.string.json_wallet_type))) {
                                case "ticket":
                                    intWallet[0] += itemObj.getInt(Strings.getString(R.string.json_wallet_quantity));
                                    break;
                                default:
                                    intWallet[2] += itemObj.getInt(Strings.getString(R.string.json_wallet_quantity));
                                    break;
                            }
                        }
                        break;
                    }
                }
            } catch (JSONException ex) {
                // A parse error partway through keeps the totals summed so far, and they are still
                // formatted below.
                ex.printStackTrace();
            }
        }
        for (int k = 0; k < wallet.length; k++) {
            // Each count gets an "x " prefix; for example, ticket items with quantities 2 and 1
            // give "x 3".
            wallet[k] = "x " + intWallet[k];
        }

        return wallet;
    }

    /**
     * Get bookmarked events
     * @return List of bookmarked events
     * @throws JSONException
     */
    public static List<EventObject> getBookmarkedEvents() throws JSONException {
        // No stored bookmarks returns an empty list. Stored JSON must be an object with an events
        // array, and each element goes through parseEvent.
        String jsonResult = Prefs.getStringOrNull(Strings.getString(R.string.prefs_bookmarks));
        List<EventObject> newEventList = new ArrayList<>();
        if (jsonResult != null && jsonResult.length() > 0) {

            Log.v("resultB4Json", jsonResult);
            JSONObject jsonObj = new JSONObject(jsonResult);
            JSONArray eventsArray = jsonObj.getJSONArray("events");
            int length = eventsArray.length();
            JSONObject eventObj;
            for (int i = 0; i < length; i++) {
                eventObj = eventsArray.getJSONObject(i);
                EventObject event = parseEvent(eventObj.toString());
                newEventList.add(event);
            }
        }
        return newEventList;
    }

    /**
     * Check whether event is bookmarked
     *
     * @param eventId String for event to check
     * @return boolean value whether event is bookmarked or not
     */
    public static boolean isBookmarked(String eventId) {
        if (Prefs.hasValue(Strings.getString(R.string.prefs_bookmarks))) {
            String bookMarkedEvents = Prefs.getStringOrNull(Strings.getString(R.string.prefs_bookmarks));
            try {
                // A malformed bookmark value is caught below and reported as not bookmarked.
                JSONObject jsonObject = new JSONObject(bookMarkedEvents);
                JSONArray jsonArray = jsonObject.getJSONArray("events");

                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    String currentId = jsonArray.getJSONObject(i).getString("event_id");
                    // eventId is the receiver of equals, so it must not be null once any bookmark
                    // entry is stored.
                    if (eventId.equals(currentId)) {
                        return true;
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
}
