/*
 * Checks registration with Facebook. A token already held by another server user is refused with a
 * toast. A new account is created on the test server with its name, email and token, its name is
 * stored in prefs, and it is sent to the PIN screen to choose a PIN and repeat it. The register
 * screen then finishes with RESULT_OK. The admin call seeds the conflicting user first, so that
 * user is user 0 and the new one is user 1.
 */
package com.kb.tikkio.features.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.server.ApiServer;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Register with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookRegisterTest {
    @Test
    public void registersConnectsAndChoosesPin() throws Exception {
        ApiServer api = Host.api();
        // The /__test/user admin endpoint creates a user holding this email and token, so the
        // first attempt below collides with it.
        api.admin("/__test/user", "email", "kari@example.com", "facebook_token", "fb-kari");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        LoginManager.setAccount("fb-kari", "5", "Kari Nordmann", "kari@example.com");
        Host.click(register, R.id.facebook_login_button);
        assertEquals("Facebook konto er allerede knyttet til en annen bruker", Host.toast());

        LoginManager.setAccount("fb-ola", "7", "Ola Nordmann", "ola@example.com");
        Host.click(register, R.id.facebook_login_button);
        PinActivity pin = Host.follow(register, PinActivity.class);
        // The display name is written to prefs before the PIN is chosen, as soon as the PIN screen
        // opens.
        assertEquals("Ola Nordmann", Prefs.getStringOrNull(Strings.getString(R.string.prefs_user_name)));
        // Index 1 because the seeded user holds index 0. The new user carries the Facebook token
        // as the first entry of its facebook_tokens array.
        JSONObject ola = Host.user(1);
        assertEquals("ola@example.com", ola.getString("email"));
        assertEquals("fb-ola", ola.getJSONArray("facebook_tokens").getString(0));

        // Choosing takes two rounds of four digits, and the title changes between them. verifyPin
        // passing after the second round shows the PIN was saved under the new session's token.
        assertEquals("Choose PIN code", Host.text(pin, R.id.title));
        PinUnlockTest.enter(pin, "4711");
        assertEquals("Repeat PIN", Host.text(pin, R.id.title));
        PinUnlockTest.enter(pin, "4711");
        assertTrue(PinStorage.verifyPin("4711"));
        Host.returnResult(register, pin);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());
    }
}
