/*
 * Checks Facebook login from the login screen against the test API host. A token that belongs to
 * no server user is refused with a toast. A token tied to a user who signed in earlier leads to
 * the PIN screen, and a correct entry there makes the login screen finish with RESULT_OK.
 * Host.signIn seeds that user and its PIN, and clearPinData then drops the session, so the login
 * has to go through Facebook again.
 */
package com.kb.tikkio.features.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.util.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    @Test
    public void linkedAccountUnlocksWithItsPin() throws Exception {
        // Kari linked this Facebook account and chose a PIN on this device earlier, then logged out.
        Host.signIn(Host.api(), "facebook_token", "fb-kari");
        // clearPinData removes the stored user token but keeps the PIN saved under that token, as
        // PinStorageTest shows. The PIN entered below is checked against that kept entry.
        PinStorage.clearPinData();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // setAccount picks the account the Facebook button reports on its next click; no server
        // user holds this token.
        LoginManager.setAccount("fb-ola", "7", "Ola", "ola@example.com");
        Host.click(login, R.id.facebook_login_button);
        assertTrue(ShadowToast.showedToast(Strings.getString(
                R.string.facebook_account_is_not_connected_to_tikkio_comma_you_can_connect_them_in_the_profile_after_logging_in)));

        LoginManager.setAccount("fb-kari", "5", "Kari Nordmann", "kari@example.com");
        Host.click(login, R.id.facebook_login_button);
        // Host.follow starts the PinActivity the login screen launched. The title asking for the
        // existing PIN, not a new one, shows that the linked user's PIN was found.
        PinActivity pin = Host.follow(login, PinActivity.class);
        assertEquals("PIN code", Host.text(pin, R.id.title));
        PinUnlockTest.enter(pin, "1234");
        // The login screen finishes only after the PIN screen's result is handed back to it.
        Host.returnResult(login, pin);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }
}
