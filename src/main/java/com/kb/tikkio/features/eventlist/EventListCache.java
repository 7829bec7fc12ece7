/*
 * Keeps the three browse lists and the search results as JSON text in Prefs, one key each.
 * saveAllLists stores whole lists from a response object, the merge methods add a further response
 * page to the stored array, and the getters parse the stored text back into EventObject lists
 * through DataHelper. getBrowsedEvents and mergeBrowsedEvents pick their list from the browse type
 * stored under prefs_selected_browse_type, which the event list header writes.
 */
package com.kb.tikkio.features.eventlist;

import com.kb.tikkio.R;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListCache {

    /**
     * Removes the stored text for all four lists.
     */
    public static void clearEventLists() {
        EventListCache.clearUpcomingList();
        EventListCache.clearPopularList();
        EventListCache.clearClosestList();
        EventListCache.clearSearchList();
    }

    public static void clearUpcomingList() {
        Prefs.remove(Strings.getString(R.string.prefs_events_upcoming_list));
    }

    public static void clearPopularList() {
        Prefs.remove(Strings.getString(R.string.prefs_events_popular_list));
    }

    public static void clearClosestList() {
        Prefs.remove(Strings.getString(R.string.prefs_events_closest_list));
    }

    public static void clearSearchList() {
        Prefs.remove(Strings.getString(R.string.prefs_events_search_list));
    }

    /**
     * The response must be a JSON object with "upcoming", "popular" and "closest" arrays. The keys
     * are written in that order, so if "popular" is missing, getJSONArray throws after upcoming
     * has already been saved.
     */
    public static void saveAllLists(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        Prefs.putString(Strings.getString(R.string.prefs_events_upcoming_list),
                jsonResponse.getJSONArray("upcoming").toString());
        Prefs.putString(Strings.getString(R.string.prefs_events_popular_list),
                jsonResponse.getJSONArray("popular").toString());
        Prefs.putString(Strings.getString(R.string.prefs_events_closest_list),
                jsonResponse.getJSONArray("closest").toString());
    }

    /**
     * Stored as given, without parsing, unlike the browse lists.
     */
    public static void saveSearchList(String response) {
        Prefs.putString(Strings.getString(R.string.prefs_events_search_list), response);
    }

    public static List<EventObject> getBrowsedEvents() throws JSONException {
        // Compares the stored value with the literal names. No stored value (the empty default)
        // means upcoming, and any other value returns null.
        switch (Prefs.getStringOrDefault(Strings.getString(R.string.prefs_selected_browse_type), "")) {
            case "upcoming":
                return getUpcomingEvents();
            case "popular":
                return getPopularEvents();
            case "closest":
                return getClosestEvents();
            case "":
                return getUpcomingEvents();
            default:
                return null;
        }
    }

    public static void mergeBrowsedEvents(String response) throws JSONException {
        // With no stored browse type or an unknown one, no case matches and the response is not
        // merged.
        switch (Prefs.getStringOrDefault(Strings.getString(R.string.prefs_selected_browse_type), "")) {
            case "upcoming":
                mergeUpcomingEvents(response);
                break;
            case "popular":
                mergePopularEvents(response);
                break;
            case "closest":
                mergeClosestEvents(response);
                break;
        }
    }

    public static List<EventObject> getUpcomingEvents() throws JSONException {
        return DataHelper.parseBrowseEvents(Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_upcoming_list)));
    }

    /**
     * Adds the response's "upcoming" items after the stored ones, in order: 10 stored and 5
     * received give 15. With nothing stored it starts from an empty array. Each element must be a
     * JSON object, or getJSONObject throws and nothing is written.
     */
    public static void mergeUpcomingEvents(String response) throws JSONException {
        JSONArray currentList = new JSONArray();
        if (Prefs.hasValue(Strings.getString(R.string.prefs_events_upcoming_list)) && Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_upcoming_list)) != null) {
            currentList = new JSONArray(Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_upcoming_list)));
        }
        JSONArray mergeList = new JSONObject(response).getJSONArray("upcoming");
        for (int i = 0; i < mergeList.length(); i++) {
            currentList.put(mergeList.getJSONObject(i));
        }
        Prefs.putString(Strings.getString(R.string.prefs_events_upcoming_list), currentList.toString());
    }

    public static List<EventObject> getPopularEvents() throws JSONException {
        return DataHelper.parseBrowseEvents(Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_popular_list)));
    }

    /**
     * The same append as mergeUpcomingEvents, on the "popular" key and list.
     */
    public static void mergePopularEvents(String response) throws JSONException {
        JSONArray currentList = new JSONArray();
        if (Prefs.hasValue(Strings.getString(R.string.prefs_events_popular_list)) && Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_popular_list)) != null) {
            currentList = new JSONArray(Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_popular_list)));
        }
        JSONArray mergeList = new JSONObject(response).getJSONArray("popular");
        for (int i = 0; i < mergeList.length(); i++) {
            currentList.put(mergeList.getJSONObject(i));
        }
        Prefs.putString(Strings.getString(R.string.prefs_events_popular_list), currentList.toString());
    }

    public static List<EventObject> getClosestEvents() throws JSONException {
        return DataHelper.parseBrowseEvents(Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_closest_list)));
    }

    /**
     * The same append, on the "closest" key and list.
     */
    public static void mergeClosestEvents(String response) throws JSONException {
        JSONArray currentList = new JSONArray();
        if (Prefs.hasValue(Strings.getString(R.string.prefs_events_closest_list)) && Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_closest_list)) != null) {
            currentList = new JSONArray(Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_closest_list)));
        }
        JSONArray mergeList = new JSONObject(response).getJSONArray("closest");
        for (int i = 0; i < mergeList.length(); i++) {
            currentList.put(mergeList.getJSONObject(i));
        }
        Prefs.putString(Strings.getString(R.string.prefs_events_closest_list), currentList.toString());
    }

    /**
     * Returns the raw stored search text; the caller does any parsing.
     */
    public static String getSearchList() {
        return Prefs.getStringOrNull(Strings.getString(R.string.prefs_events_search_list));
    }
}
