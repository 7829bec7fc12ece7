/*
 * Runs SummaryActivity under Robolectric in two cases, both on Host's API server and helpers. With
 * a signed-in user who has bought tickets and a product, it opens an event from the lobby and
 * checks the shown details, the map marker, the homepage, calendar and share intents, the bookmark
 * toggle and the buy button's StoreActivity. With no user, it opens an event first from a parsed
 * event object and then from only its event_id, and checks the hidden actions, the refused
 * purchase and the result code after home.
 */
package com.kb.tikkio.features.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.lobby.EventListTest;
import com.kb.tikkio.features.lobby.LobbyActivity;
import com.kb.tikkio.features.store.StoreActivity;
import com.kb.tikkio.server.ApiServer;
import com.kb.tikkio.util.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The event summary, for a signed-in user and for none.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    @Test
    public void eventActionsBookmarksWalletAndStore() throws Exception {
        ApiServer api = Host.api();
        Host.signIn(api, "card", "4111111111111111");
        // The cart holds two of ticket 101 and one of product 151, which is where the summary's "x
        // 2" and "x 1" below come from; its transaction_id is what the payment call needs.
        String cart = new JSONObject(Host.call("/cart/purchase", "items",
                "{\"0\":{\"ticket_id\":101,\"quantity\":\"2\"},\"1\":{\"product_id\":151,\"quantity\":\"1\"}}")).getString("transaction_id");
        Host.call("/cart/easypayment", "transaction_id", cart);
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        Host.settle();
        SummaryActivity summary = EventListTest.open(lobby, "Nordlys Jazzfest");

        assertEquals("Nordlys Jazzfest", Host.text(summary, R.id.event_name));
        assertEquals("Kulturhuset, Tromsø", Host.text(summary, R.id.location));
        assertEquals("12. Feb - 14. Feb 2027", Host.text(summary, R.id.date_full));
        assertEquals("Doors open at 19:00", Host.text(summary, R.id.time));
        assertEquals("Three nights of Nordic jazz under the northern lights.", Host.text(summary, R.id.description));
        assertEquals("x 2", Host.text(summary, R.id.ticket_quantity));
        assertEquals("x 1", Host.text(summary, R.id.product_quantity));

        List<Marker> markers = new ArrayList<>();
        ((MapFragment) summary.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> markers.addAll(map.getMarkers()));
        Host.settle();
        assertEquals("Nordlys Jazzfest", markers.get(0).getTitle());
        assertEquals(69.6492, markers.get(0).getPosition().latitude, 1e-9);

        Host.click(summary, R.id.homepage);
        // Each click starts one activity, and getNextStartedActivity takes one off Robolectric's
        // list, so each intent is checked right after the click that started it.
        assertEquals("https://example.com/nordlys", shadowOf(summary).getNextStartedActivity().getDataString());
        Host.click(summary, R.id.calendar_text);
        Intent calendar = shadowOf(summary).getNextStartedActivity();
        assertEquals("Nordlys Jazzfest", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The expected begin is 19:00 on 12 Feb 2027 in the JVM's default time zone, as epoch
        // milliseconds; a missing extra gives the fallback 0 and fails.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-02-12 19:00").getTime(),
                calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        Host.click(summary, R.id.share_button);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does, so the
        // text is read from the inner intent.
        Intent share = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Nordlys Jazzfest\n" + Strings.getString(R.string.http_base) + "/tickets/nordlys-jazzfest-2027",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Two clicks toggle the bookmark: the first leaves [1] in user 0's bookmarks and offers
        // removal, the second empties the list and offers adding again.
        for (String[] step : new String[][]{{"[1]", "Remove from my bookmarks"}, {"[]", "Add to my bookmarks"}}) {
            Host.click(summary, R.id.reminders_button_container);
            assertEquals(step[0], Host.user(0).getJSONArray("bookmarks").toString());
            assertEquals(step[1], Host.text(summary, R.id.reminder_text));
        }

        Host.click(summary, R.id.buy_button);
        assertEquals("Nordlys Jazzfest", Host.text(Host.follow(summary, StoreActivity.class), R.id.title));
    }

    @Test
    public void withoutUserPurchasesAndBookmarksAreRefused() throws Exception {
        // The event is fetched through the server's admin call; nobody signs in during this test.
        JSONObject reply = Host.api().admin("/events/get", "event_id", "14");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("eventobject", DataHelper.parseEvent(reply.getJSONObject("event").toString()));
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        Host.settle();
        assertEquals("Dates to be announced", Host.text(summary, R.id.start));
        assertEquals(View.GONE, summary.findViewById(R.id.add_to_calendar_container).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.homepage).getVisibility());
        assertEquals("Not logged in", Host.text(summary, R.id.my_purchases_text));
        assertEquals(View.GONE, summary.findViewById(R.id.reminders_button_container).getVisibility());
        Host.click(summary, R.id.buy_button);
        assertEquals("You must be logged in to perform purchases", Host.toast());
        assertNull(shadowOf(summary).getNextStartedActivity());

        // The second launch passes only the event_id extra, not a parsed event, and is not settled
        // before the click.
        intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("event_id", "14");
        summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        Host.click(summary, R.id.home);
        // Pressing home is expected to give result code 14, the same number as the event_id extra.
        assertEquals(14, shadowOf(summary).getResultCode());
    }
}
