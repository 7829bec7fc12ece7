/*
 * Exercises PinStorage directly through Prefs. PINs are kept per user token, so switching token
 * switches PIN, and logout removes only the token and profile values. The stored form does not
 * hold the digits, and a plain entry still verifies and is rewritten on first use. Only a right
 * PIN resets the try counter. A check flag left set makes the splash screen log out and go to
 * AuthActivity.
 */
package com.kb.tikkio.features.auth;

import static com.kb.tikkio.util.Strings.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.kb.tikkio.R;
import com.kb.tikkio.features.splash.SplashActivity;
import com.kb.tikkio.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PinStorage: one PIN per user token, the try counter, the check-in-progress flag, logout. */
@RunWith(RobolectricTestRunner.class)
public class PinStorageTest {
    /**
     * Sets the current session by writing only the token pref, which PinStorage uses as the key
     * for every PIN lookup.
     */
    private static void signIn(String token) {
        Prefs.putString(getString(R.string.prefs_user_token), token);
    }

    @Test
    public void eachTokenKeepsItsOwnPinAcrossLogout() {
        // With no token stored there is no PIN, and every candidate fails.
        assertFalse(PinStorage.hasPinForUser());
        assertFalse(PinStorage.verifyPin("nope!"));
        signIn("tokA");
        PinStorage.savePin("1234");
        assertTrue(PinStorage.hasPinForUser());
        assertTrue(PinStorage.verifyPin("1234"));
        assertFalse(PinStorage.verifyPin("4321"));

        // After switching to tokB, tokA's PIN is not found. A PIN saved now belongs to tokB only,
        // and switching back restores tokA's.
        signIn("tokB");
        assertFalse(PinStorage.hasPin());
        assertFalse(PinStorage.verifyPin("1234"));
        PinStorage.savePin("5678");
        signIn("tokA");
        assertTrue(PinStorage.verifyPin("1234"));
        assertFalse(PinStorage.verifyPin("5678"));

        Prefs.putString(getString(R.string.prefs_user_name), "Kari");
        Prefs.putString(getString(R.string.prefs_user_card), "1234 XXXX");
        // clearPinData drops the token, name and card prefs but keeps the per-token PIN map, which
        // is why tokB's PIN still verifies after signing in again below.
        PinStorage.clearPinData();
        assertFalse(PinStorage.hasUserToken());
        assertFalse(PinStorage.hasPinForUser());
        assertNull(Prefs.getStringOrNull(getString(R.string.prefs_user_name)));
        assertNull(Prefs.getStringOrNull(getString(R.string.prefs_user_card)));
        signIn("tokB");
        assertTrue(PinStorage.verifyPin("5678"));
    }

    @Test
    public void pinIsStoredHashedAndAPlainOneStillUnlocks() {
        signIn("tokA");
        String pins = getString(R.string.prefs_pin);
        PinStorage.savePin("1234");
        // The saved prefs value must not contain the digits, so the PIN is not stored as plain
        // text.
        assertFalse(Prefs.getStringOrNull(pins).contains("1234"));
        assertTrue(PinStorage.verifyPin("1234"));

        // Writes a plain JSON map of token to PIN by hand. verifyPin accepts it, rewrites the
        // entry so the digits disappear, and the rewritten entry still verifies.
        Prefs.putString(pins, "{\"tokA\":\"4321\"}");
        assertFalse(PinStorage.verifyPin("1234"));
        assertTrue(PinStorage.verifyPin("4321"));
        assertFalse(Prefs.getStringOrNull(pins).contains("4321"));
        assertTrue(PinStorage.verifyPin("4321"));
    }

    @Test
    public void onlyARightPinResetsTheTries() {
        signIn("tokA");
        PinStorage.savePin("1234");
        String tries = getString(R.string.prefs_pin_tries);
        // A wrong PIN leaves the stored count untouched at 2; only a match removes the entry, and
        // logout removes it too.
        Prefs.putString(tries, "2");
        assertFalse(PinStorage.verifyPin("0000"));
        assertEquals("2", Prefs.getStringOrNull(tries));
        assertTrue(PinStorage.verifyPin("1234"));
        assertFalse(Prefs.hasValue(tries));

        Prefs.putString(tries, "1");
        PinStorage.clearPinData();
        assertFalse(Prefs.hasValue(tries));
    }

    @Test
    public void aPinCheckLeftOpenLogsOutAtTheNextStart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("tokA");
        PinStorage.savePin("1234");
        // Left set as if the app had stopped while a PIN check was open.
        PinStorage.setPinBeingChecked(true);
        assertTrue(PinStorage.isPinBeingChecked());

        // On start the splash screen clears the flag, removes the token and starts AuthActivity
        // instead of resuming the session.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(PinStorage.isPinBeingChecked());
        assertFalse(PinStorage.hasUserToken());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
