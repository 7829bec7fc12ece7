/*
 * Holds one event's fields and turns its server timestamps into display text. Start and end dates
 * stay as "yyyy-MM-dd HH:mm:ss" strings and are parsed again on each call, in the default locale
 * and time zone, so a badly formatted value shows up as a ParseException from the getter. As a
 * Parcelable, the fields travel in a fixed order that writeToParcel and the Parcel constructor
 * must share.
 */
package com.kb.tikkio.features.eventlist;

import android.os.Parcel;
import android.os.Parcelable;

import com.kb.tikkio.R;
import com.kb.tikkio.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventObject implements Parcelable {

    private String id;
    private String name;
    private String image;
    private String startDate;
    private String ticketStatus;
    private String endDate;
    private String location;
    private boolean hasTicket;
    private boolean bookmarked;
    private double latitude;
    private double longitude;
    private String description;
    private String website;
    private String slug;

    public EventObject() {
    }

    /**
     * Parcelable needs this CREATOR; it rebuilds each event through the Parcel constructor.
     */
    public static final Creator<EventObject> CREATOR = new Creator<EventObject>() {
        @Override
        public EventObject createFromParcel(Parcel in) {
            return new EventObject(in);
        }

        @Override
        public EventObject[] newArray(int size) {
            return new EventObject[size];
        }
    };

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setTicketStatus(String ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    /**
     * Null and empty both come back as "", so callers never get null.
     */
    public String getTicketStatus() throws ParseException {
        if (ticketStatus == null || ticketStatus.equals("")) return "";
        else return ticketStatus;
    }

    public String getStartDayMonth() throws ParseException {
        return formatDayMonth(this.startDate);
    }

    public String getStartYear() throws ParseException {
        return formatYear(this.startDate);
    }

    /**
     * Gives the start's day and abbreviated month followed by " - ", then the end's day, month and
     * year. Only the end's year is shown, even when the two dates fall in different years. Both
     * dates must parse, or nothing is returned.
     */
    public String getDateRange() throws ParseException {
        Date startDate = parseDate(this.startDate);
        Date endDate = parseDate(this.endDate);
        return new SimpleDateFormat("d. MMM - ", Locale.getDefault()).format(startDate)
                + new SimpleDateFormat("d. MMM yyyy", Locale.getDefault()).format(endDate);
    }

    /**
     * Gives the day name in the default locale with only its first letter upper case, so "monday"
     * or "MONDAY" becomes "Monday". Names of one character or fewer are returned unchanged.
     */
    public String getWeekday() throws ParseException {
        String weekday = this.parseWeekday(this.startDate);
        if (weekday.length() > 1) {
            weekday = weekday.substring(0, 1).toUpperCase() + weekday.substring(1).toLowerCase();
        }
        return weekday;
    }

    private String parseWeekday(String startDate) throws ParseException {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(startDate);
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    /**
     * Gives 24-hour hours and minutes: a stored time of 18:05:30 gives "18:05", and the seconds
     * are dropped.
     */
    public String getStartTime() throws ParseException {
        Date date = parseDate(this.startDate);
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * The slug is appended as is, without any encoding.
     */
    public String getTicketUrl() {
        return Strings.getString(R.string.http_base) + "/tickets/" + this.slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean hasTicket() {
        return hasTicket;
    }

    public void setHasTicket(boolean hasTicket) {
        this.hasTicket = hasTicket;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    private String formatDayMonth(String serverDate) throws ParseException {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(serverDate);
        // "LLL" is the stand-alone abbreviated month, so the result is the day, a dot and the
        // month abbreviation; formatYear supplies the year separately.
        return new SimpleDateFormat("d. LLL", Locale.getDefault()).format(date);
    }

    private String formatYear(String serverDate) throws ParseException {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(serverDate);
        return new SimpleDateFormat("yyyy", Locale.getDefault()).format(date);
    }

    private Date parseDate(String date) throws ParseException {
        // A new SimpleDateFormat on each call means no formatter instance is shared between calls
        // or threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
    }

    /**
     * Milliseconds since the epoch, with the stored text read in the device's default time zone.
     */
    public long getStartMillis() throws ParseException {
        return parseDate(startDate).getTime();
    }

    public long getEndMillis() throws ParseException {
        return parseDate(endDate).getTime();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field; each
        // boolean goes out as one byte, 1 or 0.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(startDate);
        dest.writeString(ticketStatus);
        dest.writeString(endDate);
        dest.writeString(location);
        dest.writeByte((byte) (hasTicket ? 1 : 0));
        dest.writeByte((byte) (bookmarked ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(description);
        dest.writeString(website);
        dest.writeString(slug);
    }

    protected EventObject(Parcel in) {
        id = in.readString();
        name = in.readString();
        image = in.readString();
        startDate = in.readString();
        ticketStatus = in.readString();
        endDate = in.readString();
        location = in.readString();
        // Any non-zero byte reads back as true.
        hasTicket = in.readByte() != 0;
        bookmarked = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        description = in.readString();
        website = in.readString();
        slug = in.readString();
    }

    @Override
    public String toString() {
        // Joins all fields with ", " in parcel order; null fields print as "null".
        return id + ", " +
                name + ", " +
                image + ", " +
                startDate + ", " +
                ticketStatus + ", " +
                endDate + ", " +
                location + ", " +
                hasTicket + ", " +
                bookmarked + ", " +
                latitude + ", " +
                longitude + ", " +
                description + ", " +
                website + ", " +
                slug;
    }
}
