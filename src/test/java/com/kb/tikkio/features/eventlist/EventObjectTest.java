/*
 * Checks EventObject's date handling. Server strings with date and time are read in the default
 * time zone, formatted with the default locale as day-month, year, range, time and weekday, and
 * turned into epoch millis. A date without its time makes those getters throw ParseException.
 * setUp pins the locale and zone, and tearDown restores the ones captured at construction, because
 * the results depend on both and other tests share the JVM defaults. A parcel round trip is
 * compared by toString.
 */
package com.kb.tikkio.features.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

/** EventObject reads the server's "yyyy-MM-dd HH:mm:ss" dates as local time and formats them. */
@RunWith(RobolectricTestRunner.class)
public class EventObjectTest {
    /**
     * Captured when JUnit creates the instance, which happens before setUp changes the defaults.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private static EventObject event(String start, String end) {
        EventObject e = new EventObject();
        e.setStartDate(start);
        e.setEndDate(end);
        return e;
    }

    /**
     * Expected millis for an ISO local time in the zone setUp selects, so the check follows that
     * zone's offset on that day.
     */
    private static long oslo(String iso) {
        return LocalDateTime.parse(iso).atZone(ZoneId.of("Europe/Oslo")).toInstant().toEpochMilli();
    }

    @Test
    public void serverDatesFormatAndParseAsLocalTime() throws ParseException {
        EventObject e = event("2017-03-04 20:05:00", "2017-03-06 02:00:00");
        assertEquals("4. Mar", e.getStartDayMonth());
        assertEquals("2017", e.getStartYear());
        assertEquals("4. Mar - 6. Mar 2017", e.getDateRange());
        assertEquals("20:05", e.getStartTime());
        assertEquals("Saturday", e.getWeekday());
        // The millis equal oslo(...) only if the server string is read as local time in the
        // default zone, not as UTC.
        assertEquals(oslo("2017-03-04T20:05"), e.getStartMillis());
        assertEquals(oslo("2017-03-06T02:00"), e.getEndMillis());
        // The weekday is formatted on each call with the current default locale, so changing the
        // locale changes the name; tearDown restores the locale.
        Locale.setDefault(new Locale("nb", "NO"));
        assertEquals("Lørdag", e.getWeekday());
        // An unset ticket status reads as an empty string.
        assertEquals("", e.getTicketStatus());
    }

    @Test
    public void aDateWithoutItsTimeIsRefused() {
        // Only the start lacks its time part, and every getter that parses the start throws.
        EventObject e = event("2017-03-04", "2017-03-06 02:00:00");
        assertThrows(ParseException.class, e::getStartTime);
        assertThrows(ParseException.class, e::getDateRange);
        assertThrows(ParseException.class, e::getStartMillis);
    }

    @Test
    public void parcelKeepsEveryField() {
        EventObject e = event("2017-03-04 20:05:00", "2017-03-06 02:00:00");
        e.setId("7");
        e.setName("Gig");
        e.setImage("gig.png");
        e.setTicketStatus("Doors 19:00");
        e.setLocation("Hall");
        e.setHasTicket(true);
        e.setLatitude(59.9);
        e.setLongitude(10.7);
        e.setDescription("Oslo");
        e.setWebsite("https://example.com");
        e.setSlug("gig-2017");
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        // Rewinding to position 0 lets createFromParcel read from the start of what writeToParcel
        // wrote.
        p.setDataPosition(0);
        // toString stands in for a field-by-field comparison, so it has to print every field for
        // this check to cover them all.
        assertEquals(e.toString(), EventObject.CREATOR.createFromParcel(p).toString());
        p.recycle();
    }
}
