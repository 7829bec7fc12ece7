/*
 * Starts SplashActivity with an event in its launch intent and answers its location request. It
 * checks that the event is passed on, through the next screen, to a SummaryActivity. Signed out,
 * the splash leads to AuthActivity. Signed in, it leads to LobbyActivity. In both cases that
 * screen opens the summary, which shows the event's name. The location answer is denied in the
 * first run and granted in the second, so both permission paths reach the summary.
 */
package com.kb.tikkio.features.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.auth.AuthActivity;
import com.kb.tikkio.features.lobby.LobbyActivity;
import com.kb.tikkio.features.summary.SummaryActivity;
import com.kb.tikkio.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void opensAuthOrLobbyWithTheEvent() throws Exception {
        ApiServer api = Host.api();
        // The event is read from the server with an admin call and parsed with the app's own
        // parser, so the extra has the same form the app builds.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("eventObject",
                DataHelper.parseEvent(api.admin("/events/get", "event_id", "3").getJSONObject("event").toString()));

        // Signed out; location refused.
        SplashActivity splash = start(launch, PackageManager.PERMISSION_DENIED);
        // Host.follow takes the next started activity, so each hop checks which screen the
        // previous one opened.
        AuthActivity auth = Host.follow(splash, AuthActivity.class);
        assertEquals("Hamlet", Host.text(Host.follow(auth, SummaryActivity.class), R.id.event_name));

        // Signed in with a PIN; location granted.
        Host.signIn(api);
        splash = start(launch, PackageManager.PERMISSION_GRANTED);
        LobbyActivity lobby = Host.follow(splash, LobbyActivity.class);
        assertEquals("Hamlet", Host.text(Host.follow(lobby, SummaryActivity.class), R.id.event_name));
    }

    /** Starts the splash and answers its location request. */
    private static SplashActivity start(Intent launch, int answer) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The first permission the splash asks for must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The shadow application is granted the permission too, so a later permission check
            // agrees with the answer given below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The splash's callback is called directly with request code 1 and the chosen answer, as
        // the system would after the dialog.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{answer});
        return splash;
    }
}
