/*
 * Checks that starting the lobby posts the device token stored in prefs to the signed-in user's
 * device list on the test server. While no token is stored, the lobby posts nothing and shows no
 * toast.
 */
package com.kb.tikkio.features.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.server.ApiServer;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    /**
     * Returns user 0's devices array as JSON text, so "[]" means nothing is registered.
     */
    private static String devices(ApiServer api) throws Exception {
        return Host.user(0).getJSONArray("devices").toString();
    }

    @Test
    public void lobbyPostsStoredDeviceToken() throws Exception {
        ApiServer api = Host.api();
        Host.signIn(api);
        Robolectric.setupActivity(LobbyActivity.class);
        Host.settle();
        // With no token stored, the lobby neither registers a device nor reports an error.
        assertNull(Host.toast());
        assertEquals("[]", devices(api));
        Prefs.putString(Strings.getString(R.string.prefs_device_token), "device-42");
        // A second lobby start picks up the token written after the first one.
        Robolectric.setupActivity(LobbyActivity.class);
        Host.settle();
        assertEquals("[\"device-42\"]", devices(api));
    }
}
