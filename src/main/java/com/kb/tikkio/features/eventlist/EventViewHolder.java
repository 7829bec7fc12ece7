/*
 * Holds an event row's name, location, date parts, bookmark icon and ticket icon views. They are
 * looked up once when the row is created, so EventListAdapter can set them on each bind without
 * searching the row again.
 */
package com.kb.tikkio.features.eventlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.tikkio.R;

public class EventViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public TextView locationView;
    public TextView weekdayView;
    public TextView dateView;
    public TextView yearView;
    public ImageView bookmarkView;
    public ImageView ticketView;

    public EventViewHolder(View eventRow, EventSelectionListener clickListener) {
        super(eventRow);

        // Each ID is looked up in the inflated row; an ID missing from that layout leaves its
        // field null.
        nameView = (TextView) eventRow.findViewById(R.id.event_name);
        locationView = (TextView) eventRow.findViewById(R.id.event_location);
        weekdayView = (TextView) eventRow.findViewById(R.id.event_weekday);
        dateView = (TextView) eventRow.findViewById(R.id.event_date);
        yearView = (TextView) eventRow.findViewById(R.id.event_year);
        bookmarkView = (ImageView) eventRow.findViewById(R.id.bookmark);
        ticketView = (ImageView) eventRow.findViewById(R.id.ticket);
    }
}
