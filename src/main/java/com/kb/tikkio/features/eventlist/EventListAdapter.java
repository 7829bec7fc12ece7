/*
 * Shows event rows under a fixed filter header in a RecyclerView: adapter position 0 is always the
 * header and position n holds events[n-1], so every count and notify call is shifted by one. The
 * header's three buttons write the chosen browse type to Prefs and then reload the rows from
 * EventListCache, which picks its list from that same preference. Row taps go to the host context,
 * which must implement EventSelectionListener; the adapter picks up that listener on attach and
 * drops it on detach.
 */
package com.kb.tikkio.features.eventlist;

import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;
import com.kb.tikkio.util.BitmapUtils;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private EventSelectionListener clickListener;
    /**
     * Kept apart from callers' lists: every update copies elements in rather than holding on to
     * the list it was given.
     */
    private List<EventObject> events = new ArrayList<>();

    /**
     * Any other position gets the default type from super (0), which onCreateViewHolder turns into
     * an event row.
     */
    private static final int VIEW_TYPE_FILTER_HEADER = 1;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast needs the RecyclerView's context to implement EventSelectionListener, or
        // attaching throws ClassCastException.
        clickListener = (EventSelectionListener) recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        clickListener = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder returnViewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_FILTER_HEADER:
                View filterHeader = inflater.inflate(R.layout.header_search_filters, parent, false);
                returnViewHolder = new FilterHeaderHolder(filterHeader);
                break;
            default:
                View eventRow = inflater.inflate(R.layout.row_event, parent, false);
                returnViewHolder = new EventViewHolder(eventRow, clickListener);
                break;
        }

        return returnViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FilterHeaderHolder) {
            bindFilterHeader((FilterHeaderHolder) viewHolder);
            // Stops RecyclerView from recycling the header holder, so it is not handed out for
            // reuse while its listeners and drawables are set.
            viewHolder.setIsRecyclable(false);
        } else {
            EventViewHolder holder = (EventViewHolder) viewHolder;
            // position 0 is the filter header, events start at 1
            final EventObject event = events.get(position - 1);
            // Each bind sets a new listener that captures this row's event, so a recycled view
            // reports the event that was bound to it last.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onEventSelected(event);
                }
            });
            holder.nameView.setText(event.getName());
            holder.locationView.setText(event.getLocation());
            // A ParseException from any of these three getters skips the rest, and the fields
            // after the failing one keep their previous text.
            try {
                holder.weekdayView.setText(event.getWeekday());
                holder.dateView.setText(event.getStartDayMonth());
                holder.yearView.setText(event.getStartYear());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // INVISIBLE keeps the bookmark icon's space in the layout, while a missing ticket uses
            // GONE and gives its space up.
            if (event.isBookmarked()) {
                holder.bookmarkView.setVisibility(View.VISIBLE);
            } else {
                holder.bookmarkView.setVisibility(View.INVISIBLE);
            }

            if (event.hasTicket()) {
                holder.ticketView.setVisibility(View.VISIBLE);
            } else {
                holder.ticketView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // Only position 0 is the header; every other position falls through to the default view
        // type.
        switch (position) {
            case 0:
                viewType = VIEW_TYPE_FILTER_HEADER;
                break;
            default:
                viewType = super.getItemViewType(position);
        }

        return viewType;
    }

    private void bindFilterHeader(final FilterHeaderHolder holder) {
        // Every bind builds three new cross-fades, one per filter container. Each click starts one
        // of them and resets the other two, so exactly one container shows the selected look.
        final TransitionDrawable comingTransition = BitmapUtils.createCrossFade(R.drawable.border_rect_accented,
                R.drawable.border_rect_pressed);
        final TransitionDrawable popularTransition = BitmapUtils.createCrossFade(R.drawable.border_rect_accented,
                R.drawable.border_rect_pressed);
        final TransitionDrawable nearbyTransition = BitmapUtils.createCrossFade(R.drawable.border_rect_accented,
                R.drawable.border_rect_pressed);
        ColorUtil.setBackground(holder.comingContainer, comingTransition);
        holder.comingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped filter fades over 200 ms, and reset snaps the other two back to their
                // first layer.
                comingTransition.startTransition(200);
                popularTransition.resetTransition();
                nearbyTransition.resetTransition();
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteBackgroundColoredText);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteLightText);

                // This must be written before getBrowsedEvents runs, because that method chooses
                // the upcoming, popular or closest list from this value.
                Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type),
                        Strings.getString(R.string.json_events_upcoming));

                try {
                    setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        ColorUtil.setBackground(holder.popularContainer, popularTransition);
        holder.popularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comingTransition.resetTransition();
                popularTransition.startTransition(200);
                nearbyTransition.resetTransition();
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteBackgroundColoredText);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteLightText);

                Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type),
                        Strings.getString(R.string.json_events_popular));

                try {
                    setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        ColorUtil.setBackground(holder.nearbyContainer, nearbyTransition);
        holder.nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comingTransition.resetTransition();
                popularTransition.resetTransition();
                nearbyTransition.startTransition(200);
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteLightText);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteBackgroundColoredText);

                Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type),
                        Strings.getString(R.string.json_events_closest));

                try {
                    setEvents(EventListCache.getBrowsedEvents());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

        // Restores the highlight for a stored browse type with startTransition(0), which jumps
        // straight to the selected look. A stored value that matches neither closest nor popular
        // highlights the coming button.
        if (Prefs.hasValue(Strings.getString(R.string.prefs_selected_browse_type)) && Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type)) != null) {
            String browseType = Prefs.getStringOrNull(Strings.getString(R.string.prefs_selected_browse_type));
            assert browseType != null;
            if (browseType.equals(Strings.getString(R.string.json_events_closest))) {
                nearbyTransition.startTransition(0);
                ColorUtil.setTextColor(holder.nearbyButton, R.color.paletteBackgroundColoredText);
            } else if (browseType.equals(Strings.getString(R.string.json_events_popular))) {
                popularTransition.startTransition(0);
                ColorUtil.setTextColor(holder.popularButton, R.color.paletteBackgroundColoredText);
            } else {
                comingTransition.startTransition(0);
                ColorUtil.setTextColor(holder.comingButton, R.color.paletteBackgroundColoredText);
            }
        } else {
            // With no stored type, the coming filter is shown as selected and upcoming is stored,
            // so later reads in EventListCache follow the same choice.
            comingTransition.startTransition(0);
            ColorUtil.setTextColor(holder.comingButton, R.color.paletteBackgroundColoredText);
            Prefs.putString(Strings.getString(R.string.prefs_selected_browse_type),
                    Strings.getString(R.string.json_events_upcoming));
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the header; with a null list only the header is counted.
        if (events != null) {
            return events.size() + 1;
        } else {
            return 1;
        }
    }

    /**
     * Copies events into a new list, so later changes to the caller's list do not show here; null
     * gives an empty list. The old size is read before the swap. Example: 5 old and 3 new events
     * give notifyItemRangeRemoved(1, 5) then notifyItemRangeInserted(1, 3).
     */
    public void reloadEvents(List<EventObject> events) {
        // A null list is replaced first so that the old size can be read for
        // notifyItemRangeRemoved.
        if (this.events == null) {
            this.events = new ArrayList<>();
        }
        int size = this.events.size();
        this.events = new ArrayList<>();
        if (events != null) {
            this.events.addAll(events);
        }
        notifyItemRangeRemoved(1, size);
        notifyItemRangeInserted(1, getItemCount() - 1);
    }

    /**
     * Needs a non-null list. A non-empty list replaces all rows: for example, 4 old and 2 new
     * events give notifyItemRangeRemoved(1, 4), then notifyItemInserted(1) and
     * notifyItemInserted(2). An empty list changes nothing, and the old rows stay.
     */
    public void setEvents(List<EventObject> events) {
        if (events.size() > 0) {
            int size = this.events.size();
            this.events.clear();
            notifyItemRangeRemoved(1, size);
            for (int i = 0; i < events.size(); i++) {
                this.events.add(events.get(i));
                notifyItemInserted(i + 1);
            }
        }
    }

    /**
     * Adds after the current rows, but only when at least one event is already shown; with an
     * empty list the new events are not added. After each add the list size equals the new item's
     * adapter position, because the header shifts the rows by one: with 3 events, the fourth is
     * added and notified at position 4.
     */
    public void appendEvents(List<EventObject> events) {
        if (this.events == null) {
            this.events = new ArrayList<>();
        }

        if (this.events.size() > 0) {
            for (int i = 0; i < events.size(); i++) {
                this.events.add(events.get(i));
                notifyItemInserted(this.events.size());
            }
        }
    }
}
