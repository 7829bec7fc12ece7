/*
 * Walks the signed-out entry screen through its flows: the event drawer and its filters, login
 * with a new PIN, password reset and registration. Each test begins with start(), which resets the
 * API server before building AuthActivity. Moves between activities go through Host.follow and
 * Host.returnResult, so each screen here was really started by the one before it. Outcomes are
 * checked against the server's admin state and PinStorage as well as the views.
 */
package com.kb.tikkio.features.auth;

import static com.kb.tikkio.Host.click;
import static com.kb.tikkio.Host.follow;
import static com.kb.tikkio.Host.text;
import static com.kb.tikkio.Host.toast;
import static com.kb.tikkio.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.lobby.LobbyActivity;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.server.ApiServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuthActivityTest {
    @Test
    public void drawerBrowsesEvents() {
        AuthActivity auth = start();
        View scroll = auth.findViewById(R.id.scrollview);
        View drawer = auth.findViewById(R.id.drawer);
        // Holds the scroll offset at which the drawer's bottom meets the scroll view's bottom,
        // which is the fully open position; closed is 0.
        int open = drawer.getBottom() - scroll.getHeight();
        click(auth, R.id.button_drawer);
        // A click only starts a smooth scroll, and frames runs it until it rests.
        assertEquals(open, frames(auth, scroll));
        click(auth, R.id.button_drawer);
        assertEquals(0, frames(auth, scroll));
        // An upward swipe from y 400 to 100 opens the drawer just as the button does.
        swipe(auth, 400, 100);
        assertEquals(open, frames(auth, scroll));

        RecyclerView list = auth.findViewById(R.id.recyclerview);
        assertEquals(15, list.getAdapter().getItemCount()); // filter row, both pages of upcoming
        // Row 0 is the filter row, so the first event sits at position 1.
        assertEquals("Nordlys Jazzfest", row(list, 1));
        filter(list, R.id.popular_filter_button);
        assertEquals("Øya Festival", row(list, 1));
        // Popular starts with one page: the filter row plus 10 events.
        assertEquals(11, list.getAdapter().getItemCount());
        // Scrolling far down requests the next page, which adds 4 rows once settled.
        list.scrollBy(0, 3000);
        Host.settle();
        assertEquals(15, list.getAdapter().getItemCount());
        // Row 14 has no view holder until it is scrolled into view.
        list.scrollToPosition(14);
        Host.settle();
        assertEquals("Lofoten Summer Session", row(list, 14));
        filter(list, R.id.nearby_filter_button);
        assertEquals("Oslo Tech Summit", row(list, 1));
        // Tapping an event row opens its summary, whose name must match the row.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Oslo Tech Summit", text(follow(auth, SummaryActivity.class), R.id.event_name));
    }

    @Test
    public void logInWithPasswordAndNewPin() throws Exception {
        AuthActivity auth = start();
        click(auth, R.id.button_login);
        LoginActivity login = follow(auth, LoginActivity.class);
        // The spaces around the address are deliberate; the later successful login with this same
        // field shows they are trimmed.
        type(login, R.id.username_edittext, " kari@example.com ");
        type(login, R.id.password_edittext, "hemmelig");
        click(login, R.id.login_button);
        // A rejected login shows the server's message and starts no other screen.
        assertEquals("Wrong email or password", toast());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.password_edittext, "hemmelig1");
        click(login, R.id.login_button);
        PinActivity pin = follow(login, PinActivity.class);
        // Results go back innermost first: PIN to login, then login to the entry screen.
        choosePin(pin, "2580");
        Host.returnResult(login, pin);
        Host.returnResult(auth, login);
        // On success the entry screen finishes and starts the lobby.
        assertTrue(auth.isFinishing());
        follow(auth, LobbyActivity.class);
        JSONObject kari = Host.user(0);
        // The stored token must be the key the server holds for the seed user.
        assertEquals(kari.getString("user_key"), PinStorage.getUserToken());
        assertTrue(PinStorage.verifyPin("2580"));
    }

    @Test
    public void forgotPasswordSendsEmail() throws Exception {
        AuthActivity auth = start();
        click(auth, R.id.button_login);
        LoginActivity login = follow(auth, LoginActivity.class);
        type(login, R.id.username_edittext, "kari@example.com");
        click(login, R.id.forgot_button);
        // The reset dialog is filled from the email field of the login screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("kari@example.com", ((TextView) dialog.findViewById(R.id.edittext)).getText().toString());
        dialog.findViewById(R.id.send).performClick();
        Host.settle();
        assertEquals("Email is being sent", toast());
        // The server's outbox holds the mail for the typed address.
        assertTrue(ApiServer.start().admin("/__test/state").getJSONArray("outbox").toString().contains("kari@example.com"));
    }

    @Test
    public void registerWithForm() throws Exception {
        AuthActivity auth = start();
        click(auth, R.id.button_register);
        RegisterActivity register = follow(auth, RegisterActivity.class);
        // The already-registered button returns to the entry screen, which then opens login.
        click(register, R.id.has_user_button);
        Host.returnResult(auth, register);
        follow(auth, LoginActivity.class);

        click(auth, R.id.button_register);
        register = follow(auth, RegisterActivity.class);
        int[] fields = {R.id.name_edittext, R.id.email_edittext, R.id.phone_edittext, R.id.password_edittext};
        String[] values = {"Ola Nordmann", "ola@example.com", "98765432", "passord1"};
        String[] missing = {"You have to enter a name", "You have to supply your email address",
                "You have to enter a valid phone number to receive gifts", "You have to supply a password"};
        // Each click reports the first empty field, checked in the order name, email, phone,
        // password, and filling it exposes the next message.
        for (int i = 0; i < fields.length; i++) {
            click(register, R.id.create_user_button);
            assertEquals(missing[i], toast());
            type(register, fields[i], values[i]);
        }
        // A repeat email that differs is refused.
        type(register, R.id.email_repeat_edittext, "ola@example.no");
        click(register, R.id.create_user_button);
        assertEquals("Email fields are not identical", toast());
        // A trailing space on the repeat is accepted, so the comparison trims it.
        type(register, R.id.email_repeat_edittext, "ola@example.com ");
        click(register, R.id.create_user_button);
        PinActivity pin = follow(register, PinActivity.class);
        choosePin(pin, "1379");
        Host.returnResult(register, pin);
        Host.returnResult(auth, register);
        follow(auth, LobbyActivity.class);
        // Index 1 is the new user, after the seed user at 0, and the server holds exactly what was
        // typed.
        JSONObject ola = Host.user(1);
        assertEquals("Ola Nordmann ola@example.com 98765432 passord1", ola.getString("name") + " "
                + ola.getString("email") + " " + ola.getString("phone") + " " + ola.getString("password"));
        assertEquals(ola.getString("user_key"), PinStorage.getUserToken());
        assertTrue(PinStorage.verifyPin("1379"));
    }

    private static AuthActivity start() {
        // The server is reset and the queue watched before the activity exists, so its first
        // requests are tracked.
        Host.api();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Host.settle();
        return auth;
    }

    /** Taps a new PIN on the keypad, and again when asked to repeat it. */
    private static void choosePin(PinActivity pin, String digits) {
        for (String title : new String[]{"Choose PIN code", "Repeat PIN"}) {
            assertEquals(title, text(pin, R.id.title));
            for (char c : digits.toCharArray()) {
                // Digit buttons are looked up by resource name, digit_ followed by the character.
                click(pin, pin.getResources().getIdentifier("digit_" + c, "id", pin.getPackageName()));
            }
        }
        // Once the repeat is entered, the PIN screen has finished.
        assertTrue(pin.isFinishing());
    }

    /** Scrolls up to the filter row and taps a filter. */
    private static void filter(RecyclerView list, int button) {
        // The filter row must be laid out for its holder to exist, hence the scroll to 0 and the
        // settle.
        list.scrollToPosition(0);
        Host.settle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(button).performClick();
        Host.settle();
    }

    private static String row(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.event_name)).getText().toString();
    }

    /** Draws a second of frames, as the display would, and returns where the scroll came to rest. */
    private static int frames(Activity activity, View scroll) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms cover about a second. The scroll view advances its smooth scroll when
        // drawn, so each step draws the window as well as moving the clock.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        return scroll.getScrollY();
    }

    /** A finger moves up the screen, from y to y. */
    private static void swipe(Activity activity, float from, float to) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Only a down and an up are sent, 100 ms apart, with no move events between them.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
    }
}
