/*
 * Checks PIN entry on PinActivity by tapping the keypad buttons. A wrong four-digit entry shows a
 * toast counting the tries left, backspace removes the last digit, and the right PIN finishes with
 * RESULT_OK. On a fresh screen, four wrong entries log out and restart the splash screen with the
 * task cleared. enter is shared with the other auth tests.
 */
package com.kb.tikkio.features.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PIN unlock. */
@RunWith(RobolectricTestRunner.class)
public class PinUnlockTest {
    /**
     * Keypad button ids indexed by digit, so DIGITS[c - '0'] maps '7' to R.id.digit_7.
     */
    private static final int[] DIGITS = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
            R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};

    /** Taps the keys for the digits on the keypad. */
    static void enter(Activity pin, String digits) {
        // Only characters '0' to '9' map to a key. Any other character makes c - '0' fall outside
        // 0..9 and throws ArrayIndexOutOfBoundsException.
        for (char c : digits.toCharArray()) {
            Host.click(pin, DIGITS[c - '0']);
        }
    }

    @Test
    public void rightPinPassesWrongOnesCountDownToLogout() throws Exception {
        Host.signIn(Host.api());

        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        enter(pin, "9999");
        // A full entry is four digits, and the first wrong one already reports 3 tries left.
        assertEquals("Wrong PIN code, 3 tries left before logout", Host.toast());
        // Typing 129 and then backspace leaves 12, and 34 completes the right PIN 1234.
        enter(pin, "129");
        Host.click(pin, R.id.digit_backspace);
        assertEquals("12", Host.text(pin, R.id.input_pin));
        enter(pin, "34");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // The right PIN just entered reset the counter, so a new screen counts down from 3 again.
        // The fourth wrong entry logs out.
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        for (String left : new String[]{"3", "2", "1"}) {
            enter(pin, "0000");
            assertEquals("Wrong PIN code, " + left + " tries left before logout", Host.toast());
        }
        enter(pin, "0000");
        assertFalse(PinStorage.hasUserToken());
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK starts the splash in a fresh task, so Back cannot return to the
        // signed-out screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
