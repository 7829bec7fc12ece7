/*
 * Shows bookmarked events in a RecyclerView and turns row clicks into callbacks: tapping the event
 * data selects it, the share button asks to share it, and the remove button deletes the bookmark.
 * The list is empty until setEvents supplies events. Removal updates both the in-memory list and
 * the bookmarks JSON stored in Prefs, which are matched by index, so the stored array must keep
 * the same order as the list.
 */
package com.kb.tikkio.features.lobby;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksAdapter extends RecyclerView.Adapter {

    /**
     * Null until setEvents is called; getItemCount treats null as zero rows, so bindEvent never
     * reads it before then.
     */
    private List<EventObject> events;
    private EventSelectionListener eventListener;
    /**
     * Receives the event whose share button was clicked.
     */
    private EventActionListener shareListener;
    /**
     * Told the id of the removed bookmark before the stored list is rewritten.
     */
    private ShareListener removeListener;


    interface EventActionListener {
        void onShareRequested(EventObject event);
    }

    interface ShareListener {
        void onBookmarkRemoved(String eventId);
    }

    public BookmarksAdapter(EventSelectionListener eventListener,EventActionListener shareListener, ShareListener removeListener){
        this.eventListener = eventListener;
        this.shareListener = shareListener;
        this.removeListener = removeListener;
    }

    public BookmarkViewHolder createBookmarkHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bookmarks, parent, false);
        return new BookmarkViewHolder(view);
    }

    public void bindEvent(final BookmarkViewHolder holder, int position){
        final EventObject event = events.get(position);
        holder.eventName.setText(event.getName());
        // If the date fails to parse, the error is logged and the date left blank, so a recycled
        // row does not keep the date of the event it showed before.
        try {
            holder.eventDate.setText(event.getDateRange());
        } catch (ParseException e) {
            holder.eventDate.setText("");
            e.printStackTrace();
        }
        // Both branches set visibility, since a recycled row may still show the ticket state of an
        // earlier event.
        if(event.hasTicket()){
            holder.ticket.setVisibility(View.VISIBLE);
        }else{
            holder.ticket.setVisibility(View.GONE);
        }

        holder.eventDataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onEventSelected(event);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareListener.onShareRequested(event);
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position is read at click time rather than captured when binding,
                    // because earlier removals shift rows: a row bound at 3 sits at 2 once a row
                    // above it is gone.
                    removeBookmark(holder.getAdapterPosition());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public void setEvents(List<EventObject> events){
        this.events = events;
        // Redraws every row, since the new list may differ from the old one in any way.
        notifyDataSetChanged();
    }

    // Drops the bookmark at the given position from the stored list and from the adapter
    public void removeBookmark(int position) throws JSONException {
        removeListener.onBookmarkRemoved(events.get(position).getId());
        JSONObject obj = new JSONObject(Prefs.getStringOrNull(Strings.getString(R.string.prefs_bookmarks)));
        JSONArray arr = new JSONArray();

        if(obj.getJSONArray("events") != null
                && obj.getJSONArray("events").length() > 0){

            // Copies every stored event except the one at position; with three stored events and
            // position 1, entries 0 and 2 are kept and become 0 and 1.
            for(int i = 0, il = obj.getJSONArray("events").length(); i < il; i++){
                if(i!=position){
                    arr.put(obj.getJSONArray("events").getJSONObject(i));
                }
            }
        }
        // Replaces only the events array, so other keys of the stored object are written back
        // unchanged.
        obj.put("events", arr);
        Prefs.putString(Strings.getString(R.string.prefs_bookmarks), obj.toString());
        events.remove(position);
        // notifyItemRemoved rather than notifyDataSetChanged lets the item animator move the
        // remaining rows up.
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createBookmarkHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindEvent((BookmarkViewHolder)holder, position);
    }

    @Override
    public int getItemCount(){
        return events != null ? events.size() : 0;
    }
}
