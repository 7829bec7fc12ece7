/*
 * Feeds a RecyclerView with three fixed header rows at positions 0 to 2 (an image row, a greeting
 * row and a search-and-filter row), followed by one row per event offset by 3. On attach, the host
 * context is cast to the event, search and navigation listeners, and on detach they are released.
 * The filter buttons save a browse type in Prefs and reload the rows from EventListCache through
 * setEvents. Typing in the search field keeps the text in searchQuery, which survives rebinds, and
 * schedules a delayed request that is sent only if the text is still unchanged after 500 ms.
 */
package com.kb.tikkio.features.lobby;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.kb.tikkio.R;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.eventlist.EventListCache;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.features.eventlist.EventViewHolder;
import com.kb.tikkio.features.paging.SearchNavigator;
import com.kb.tikkio.network.StringRequester;
import com.kb.tikkio.util.ApiConfig;
import com.kb.tikkio.util.BitmapUtils;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LobbyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows after the headers. This stays null until setEvents or addEvents first runs, and
     * getItemCount counts null as zero events. Adapter position p shows events.get(p - 3).
     */
    private List<EventObject> events;
    private EventSelectionListener eventListener;
    private SearchListener listener;
    private SearchNavigator navigator;

    /**
     * The host context implements this. It is called when the search field is clicked or gains
     * focus.
     */
    interface SearchListener {
        void onBrowseReset();
    }

    /**
     * Set on attach and cleared on detach. scheduleSearch passes it to StringRequester.
     */
    private Context context;

    /**
     * True while the field holds text and the icon shows its cancel state. afterTextChanged checks
     * it so the icon fades only when the text crosses between empty and non-empty.
     */
    boolean searchActive = false;
    /**
     * Kept across rebinds of the search row: bindSearch writes it back into the field, and the
     * delayed search compares against it to drop queries that are no longer current.
     */
    private String searchQuery = "";

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
        // All three casts use the same context, so the RecyclerView's context must implement
        // EventSelectionListener, SearchListener and SearchNavigator, or attaching throws
        // ClassCastException.
        eventListener = (EventSelectionListener)recyclerView.getContext();
        listener = (SearchListener)recyclerView.getContext();
        navigator = (SearchNavigator)recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Releasing the references on detach means the adapter does not hold on to the host after
        // the list is gone.
        context = null;
        eventListener = null;
        listener = null;
        navigator = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The types come from getItemViewType: 1 is the image header, 2 the greeting, 3 the search
        // row and 0 an event. Any other value also produces an event row.
        switch (viewType) {
            case 1:
                View searchImageRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_nav_search_image, parent, false);
                viewHolder = new SearchImageHolder(searchImageRow);
                break;
            case 2:
                View greetingRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_nav_search_meta, parent, false);
                viewHolder = new GreetingHolder(greetingRow);
                break;
            case 3:
                View searchRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_nav_search_search, parent, false);
                viewHolder = new SearchHolder(searchRow);
                break;
            case 0:
            default:
                viewHolder = createEventHolder(parent);
                break;
        }
        return viewHolder;
    }

    private EventViewHolder createEventHolder(ViewGroup parent) {
        View eventRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false);
        // The holder gets the selection listener that was captured in onAttachedToRecyclerView.
        return new EventViewHolder(eventRow, eventListener);
    }

    /**
     * Greets with the first word of the stored name, so "Ann Lee" becomes hello + " Ann!". A name
     * without spaces is used whole, and without a stored name it is hello + "!".
     */
    private void bindGreeting(GreetingHolder holder) {
        String fullName = DataHelper.getUserName();
        String firstName = fullName;
        if (fullName != null) {
            if (firstName.contains(" ")) {
                firstName = fullName.split(" ", 2)[0];
            }
        }

        holder.greetingText.setText(Strings.getString(R.string.hello) + (firstName != null ? " " + firstName : "") + "!");
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The meta text is set when the greeting row is attached to the window, not when it is
        // bound, so the stored home meta is read again each time the row reappears.
        super.onViewAttachedToWindow(holder);

        if (holder instanceof GreetingHolder) {
            //Stored home meta is shown when present
            if (Prefs.hasValue(Strings.getString(R.string.prefs_user_home_meta))) {
                try {
                    // The stored value must parse as a JSON array. Malformed JSON is caught below,
                    // and in that case the meta text and its click listener are left as they were.
                    final JSONArray metaArray = new JSONArray(Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_home_meta)));
                    // The parsed array is passed back to buildColoredText as JSON text, with white
                    // as the color argument. The styled result is set as spannable text.
                    CharSequence updatedText = DataHelper.buildColoredText(metaArray.toString(), R.color.colorWhite);
                    ((GreetingHolder) holder).metaText.setText(updatedText, TextView.BufferType.SPANNABLE);

                    ((GreetingHolder) holder).metaText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The array is captured and the event id is looked up only when
                                // the text is tapped. If that lookup throws JSONException, the
                                // error is printed and nothing is fetched.
                                navigator.fetchEventById(DataHelper.findEventId(metaArray));
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                ((GreetingHolder) holder).metaText.setText(DataHelper.buildWelcomeText());
            }
        }
    }

    /**
     * Creates four fresh cross-fade drawables on each bind, one per filter container plus the
     * search/cancel icon, and captures them in the listeners. Each filter's highlight is then
     * driven by startTransition or resetTransition on its own drawable. Listeners are attached
     * first, then the saved browse type and query are restored, and the TextWatcher is added last.
     */
    private void bindSearch(final SearchHolder holder) {
        final TransitionDrawable comingTransition = BitmapUtils.createCrossFade(R.drawable.border_rect_accented, R.drawable.border_rect_pressed);
        final TransitionDrawable popularTransition = BitmapUtils.createCrossFade(R.drawable.border_rect_accented, R.drawable.border_rect_pressed);
        final TransitionDrawable nearbyTransition = BitmapUtils.createCrossFade(R.drawable.border_rect_accented, R.drawable.border_rect_pressed);
        final TransitionDrawable searchTransition = BitmapUtils.createCrossFade(R.drawable.ic_big_search, R.drawable.ic_big_cancel);

        holder.searchImage.setImageDrawable(searchTransition);
        holder.searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon always clears the query, whether it currently shows search or
                // cancel.
                resetSearch(holder, searchTransition);
            }
        });

        ColorUtil.setBackground(holder.comingContainer, comingTransition);
        holder.comingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.searchEdit.clearFocus();
                // Selecting a filter fades its container to the pressed border over 200 ms and
                // snaps the other two back. Text colors follow, and the choice is saved as the
                // browse type before the list is reloaded.
                comingTransition.startTransition(200);
                popularTransition.resetTransition();
                nearbyTransition.resetTransition();
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteBackgroundColoredText);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteLightText);
                Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type), Strings.getString(R.string.json_events_upcoming));

                // With the watcher attached, clearing the field calls onTextChanged with count 0.
                // That shows the filters again and schedules an empty query, which the delayed run
                // skips. Because the new text is empty, the watcher does not overwrite the browse
                // type saved just above.
                resetSearch(holder, searchTransition);

                try {
                    // Reloads after the pref write. A JSONException leaves the current rows shown,
                    // and so does an empty result, because setEvents ignores empty lists.
                    setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ColorUtil.setBackground(holder.popularContainer, popularTransition);
        // Same sequence as the upcoming button, with popular as the saved type.
        holder.popularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.searchEdit.clearFocus();
                comingTransition.resetTransition();
                popularTransition.startTransition(200);
                nearbyTransition.resetTransition();
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteBackgroundColoredText);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteLightText);
                Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type), Strings.getString(R.string.json_events_popular));

                resetSearch(holder, searchTransition);

                try {
                    setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ColorUtil.setBackground(holder.nearbyContainer, nearbyTransition);
        // Same sequence as the upcoming button, with closest as the saved type.
        holder.nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.searchEdit.clearFocus();
                comingTransition.resetTransition();
                popularTransition.resetTransition();
                nearbyTransition.startTransition(200);
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteBackgroundColoredText);
                Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type), Strings.getString(R.string.json_events_closest));

                resetSearch(holder, searchTransition);

                try {
                    setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //Restore selected browse type if any
        if (Prefs.hasValue(Strings.getString(R.string.prefs_selected_browse_type)) && Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type)) != null) {
            String type = Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type));
            assert type != null;

            // A duration of 0 shows the selected border at once. Any stored type other than
            // closest or popular, including the search type, highlights upcoming but leaves the
            // pref unchanged.
            if (type.equals(Strings.getString(R.string.json_events_closest))) {
                nearbyTransition.startTransition(0);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteBackgroundColoredText);
            }
            else if (type.equals(Strings.getString(R.string.json_events_popular))) {
                popularTransition.startTransition(0);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteBackgroundColoredText);
            }
            else {
                comingTransition.startTransition(0);
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteBackgroundColoredText);
            }
        }
        //Otherwise set the default to upcoming
        else {
            comingTransition.startTransition(0);
            ColorUtil.setTextColor(holder.comingButton, R.color.paletteBackgroundColoredText);
            // Only this branch writes the pref, so a first bind with no saved type stores
            // upcoming.
            Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type), Strings.getString(R.string.json_events_upcoming));
        }

        // On a holder's first bind the TextWatcher is not yet added, so neither this setText nor
        // resetSearch schedules a search or changes the filters.
        holder.searchEdit.setText(searchQuery);
        if (searchQuery.length() > 0) {
            searchActive = true;
            // A restored non-empty query puts the icon straight into its cancel state, with no
            // animation.
            searchTransition.startTransition(0);
        } else {
            resetSearch(holder, searchTransition);
        }

        holder.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field, not just the changed part, and stores it so the delayed
                // check can tell whether it is still current. Typing "a" then "ab" quickly
                // schedules two checks: after 500 ms the "a" check sees "ab" and stops, and only
                // the "ab" check sends a request.
                searchQuery = holder.searchEdit.getText().toString();
                scheduleSearch(searchQuery);
                // count is the number of characters inserted by this change, not the text length.
                // A deletion that leaves text, such as "abc" to "ab" with count 0, therefore takes
                // the else branch and shows the filters again.
                if (count > 0) {
                    holder.filtersOuterContainer.setVisibility(View.GONE);
                    comingTransition.resetTransition();
                    popularTransition.resetTransition();
                    nearbyTransition.resetTransition();
                    ColorUtil.setTextColor(holder.comingButton, R.color.paletteLightText);
                    ColorUtil.setTextColor(holder.popularButton, R.color.paletteLightText);
                    ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteLightText);
                    // While typing, the browse type holds the search type. The restore code above
                    // maps that type to the upcoming highlight.
                    Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type), Strings.getString(R.string.json_events_search));

                } else {
                    holder.filtersOuterContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // searchActive stops repeated keystrokes from restarting the fade.
                // reverseTransition returns the icon to search when the text becomes empty.
                if (s.length() >= 1 && !searchActive) {
                    searchActive = true;
                    searchTransition.startTransition(200);
                } else if (searchActive && s.length() == 0) {
                    searchActive = false;
                    searchTransition.reverseTransition(200);
                }
            }
        });

        holder.searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the field, or giving it focus below, notifies the host through
                // onBrowseReset.
                listener.onBrowseReset();
            }
        });

        holder.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (v != null) {
                        // Losing focus hides the soft keyboard for this field's window. The filter
                        // buttons call clearFocus first, and that leads here when the field had
                        // focus.
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } else {
                    listener.onBrowseReset();
                }
            }
        });
    }

    /**
     * Empties the stored query and the field, and snaps the icon back to search without animation.
     * Because searchActive is cleared before setText, afterTextChanged finds nothing to reverse.
     */
    private void resetSearch(SearchHolder holder, TransitionDrawable searchTransition) {
        searchQuery = "";
        searchActive = false;
        holder.searchEdit.setText(searchQuery);
        searchTransition.resetTransition();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchImageHolder) {
            // The header holders are marked not recyclable, so each keeps its bound listeners and
            // drawables and is never reused for another row.
            holder.setIsRecyclable(false);
        } else if (holder instanceof GreetingHolder) {
            holder.setIsRecyclable(false);
            bindGreeting((GreetingHolder) holder);
        } else if (holder instanceof SearchHolder) {
            holder.setIsRecyclable(false);
            bindSearch((SearchHolder) holder);
        } else if (holder instanceof EventViewHolder) {
            final EventViewHolder eventHolder = ((EventViewHolder) holder);
            // Events start at adapter position 3, so position 3 shows events.get(0).
            final EventObject event = events.get(position-3);

            eventHolder.nameView.setText(event.getName());
            eventHolder.locationView.setText(event.getLocation());

            try {
                eventHolder.weekdayView.setText(event.getWeekday());
                eventHolder.dateView.setText(event.getStartDayMonth());
                eventHolder.yearView.setText(event.getStartYear());
            } catch (ParseException e) {
                // A reused holder must not keep the previous event's date.
                eventHolder.weekdayView.setText("");
                eventHolder.dateView.setText("");
                eventHolder.yearView.setText("");
                e.printStackTrace();
            }

            // The listener captures this row's event, so rebinding a reused holder replaces it
            // with the new row's event.
            eventHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventListener.onEventSelected(event);
                }
            });

            // Both branches set visibility on every bind, so a reused holder never shows the
            // previous event's bookmark or ticket. INVISIBLE keeps the bookmark's space, while
            // GONE removes the ticket's.
            if (event.isBookmarked()) {
                eventHolder.bookmarkView.setVisibility(View.VISIBLE);
            }
            else {
                eventHolder.bookmarkView.setVisibility(View.INVISIBLE);
            }

            if (event.hasTicket()) {
                eventHolder.ticketView.setVisibility(View.VISIBLE);
            }
            else {
                eventHolder.ticketView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 1 and 2 map to types 1, 2 and 3, and every later position maps to 0. This
        // matches onCreateViewHolder and the offset of 3 in onBindViewHolder.
        switch (position) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public int getItemCount() {
        // The three header rows are always counted, even when there are no events.
        if (events != null) {
            return events.size() + 3;
        } else {
            return 3;
        }
    }

    public void setEvents(List<EventObject> elist) {
        // Null and empty lists are ignored, and the rows already shown stay as they are.
        if (elist == null) {
            elist = new ArrayList<>();
        }

        if (elist.size() > 0) {
            if (events == null) {
                events = new ArrayList<>();
            }
            // Size is taken before the swap. With 5 old and 8 new events this calls
            // notifyItemRangeRemoved(3, 5), then notifyItemRangeInserted(3, 8).
            int oldCount = events.size();

            // The caller's list is stored as given, not copied.
            events = elist;
            notifyItemRangeRemoved(3, oldCount);
            notifyItemRangeInserted(3, getItemCount() - 3);
        }
    }

    public void addEvents(List<EventObject> elist) {
        if (events == null) {
            events = new ArrayList<>();
        }

        // Events are appended only to a non-empty list, with one insert notification per event.
        // When events is null or empty nothing is added, so the first rows have to come through
        // setEvents.
        if (events.size() > 0) {
            for (int i = 0; i < elist.size(); i++) {
                events.add(elist.get(i));
                // Passes the size after each add plus 2. The first add onto 10 events passes 13.
                notifyItemInserted(events.size() + 2);
            }
        }
    }

    private void scheduleSearch(final String query) {
        // new Handler() posts to the calling thread's looper. The run sends a request only if the
        // query is non-empty and still equals searchQuery.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (query.equals(searchQuery) && query.length() > 0) {
                    String searchString = query;
                    // A query of a single space is sent as "_".
                    if (query.equals("") || query.equals(" ")) {
                        searchString = "_";
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("search_string", searchString);
                    // The request carries the context, the search endpoint, a request id, the API
                    // headers and the search_string parameter. The adapter keeps no reference to
                    // the requester.
                    new StringRequester(context, Strings.getString(R.string.http_events_search_post), Strings.getString(R.string.requestid_events_search), ApiConfig.getHeaders(), params);
                }
            }
        }, 500);
    }
}
