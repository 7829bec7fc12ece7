/*
 * Models one expandable event in the purchases list: the event's title, id and raw date, plus the
 * purchased items shown as its children. The expandable list reads the children through
 * getChildItemList and starts every section collapsed, while getFormattedDate turns the stored
 * timestamp into the heading text.
 */
package com.kb.tikkio.features.lobby;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Section in the list of purchases. Stores a list of each individual ticket/merch under the same event.
 */
public class EventSection implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {
    private String title;
    private String date;
    private String eventId;
    private List<PurchaseItem> children;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setChildren(List<PurchaseItem> children) {
        this.children = children;
    }

    @Override
    public List<PurchaseItem> getChildItemList() {
        return children;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    /**
     * Parses the stored date twice and joins two formats: first the unpadded day and month
     * followed by "- ", then the padded day, full month name and year in the device locale. A date
     * that does not match the parse pattern throws ParseException.
     */
    public String getFormattedDate() throws ParseException {
        return new SimpleDateFormat("d.M- ", Locale.getDefault()).format(parseDate(getDate())) + new SimpleDateFormat("dd. MMMM yyyy", Locale.getDefault()).format(parseDate(getDate()));
    }

    private Date parseDate(String unformattedDate) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(unformattedDate);
    }
}
