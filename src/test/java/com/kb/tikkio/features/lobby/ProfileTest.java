/*
 * Runs the profile page of the lobby against the test server and checks each change both on screen
 * and in the seed user's server record. Every test starts from openProfile, which signs in, opens
 * the profile tab and keeps the fragment's root view in page for the helpers. Name, email and
 * phone edits go through a PIN screen before their dialog opens. The card is added through the
 * payment web page and removed after a confirm dialog. The last test covers the Facebook
 * connection, the fingerprint switch under different device states, the nav-text switch and
 * logout.
 */
package com.kb.tikkio.features.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.features.auth.AuthActivity;
import com.kb.tikkio.features.auth.PinActivity;
import com.kb.tikkio.features.auth.PinStorage;
import com.kb.tikkio.features.payment.WebViewActivity;
import com.kb.tikkio.server.ApiServer;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private ApiServer api;
    private LobbyActivity lobby;
    /**
     * page is the profile fragment's root view. label and the edit helpers read it, so it must be
     * set in openProfile before any test runs.
     */
    private View page;

    @Before
    public void openProfile() throws Exception {
        api = Host.api();
        Host.signIn(api);
        lobby = Robolectric.setupActivity(LobbyActivity.class);
        lobby.findViewById(R.id.toolbar).findViewById(R.id.profile).performClick();
        Host.settle();
        // The fragment is fetched from the pager adapter after the tab click and settle, so its
        // view is already created.
        page = ((LobbyPagerAdapter) ((ViewPager) lobby.findViewById(R.id.pager)).getAdapter()).getProfileFragment().getView();
    }

    private String label(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * user reads the seed user back from the server, so assertions see what was saved and not only
     * what the screen shows.
     */
    private JSONObject user() throws Exception {
        return Host.user(0);
    }

    /** Taps an edit button, passes the PIN and returns the dialog that opens. */
    private Dialog edit(int button) {
        page.findViewById(button).performClick();
        PinActivity pin = Host.follow(lobby, PinActivity.class);
        // Tapping digits 1 to 4 enters the PIN. Its result goes back to the lobby, and the lobby
        // then opens the edit dialog.
        for (int digit : new int[]{R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4}) Host.click(pin, digit);
        Host.returnResult(lobby, pin);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * save fills the value field and the verify field. A null leaves the verify field empty, which
     * the name and phone edits accept.
     */
    private static void save(Dialog dialog, String value, String again) {
        ((TextView) dialog.findViewById(R.id.edittext)).setText(value);
        ((TextView) dialog.findViewById(R.id.edittext_verify)).setText(again);
        // The edit button saves. Host.settle lets the server reply arrive before the dialog state
        // or a toast is checked.
        dialog.findViewById(R.id.edit).performClick();
        Host.settle();
    }

    @Test
    public void editsPassPinThenSaveOnServer() throws Exception {
        assertEquals("Kari Nordmann kari@example.com 91234567", label(R.id.txt_name) + " " + label(R.id.txt_email) + " " + label(R.id.txt_phone));
        Dialog dialog = edit(R.id.edit_name);
        assertEquals("Enter new name", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        save(dialog, "Kari Hansen", null);
        // The name edit closes its dialog with no second entry.
        assertFalse(dialog.isShowing());

        dialog = edit(R.id.edit_email);
        // A trailing space makes the two entries differ, so the comparison is not trimmed.
        save(dialog, "kari@hansen.no", "kari@hansen.no ");
        assertEquals("Texts are not the same", Host.toast());
        // The format is checked only after the entries match. The dialog stays open after both
        // errors, so the same dialog is filled again.
        save(dialog, "kari.hansen.no", "kari.hansen.no");
        assertEquals("Enter a valid email address", Host.toast());
        assertTrue(dialog.isShowing());
        save(dialog, "kari@hansen.no", "kari@hansen.no");

        save(edit(R.id.edit_phone), "98765432", null);
        assertEquals("Kari Hansen kari@hansen.no 98765432", label(R.id.txt_name) + " " + label(R.id.txt_email) + " " + label(R.id.txt_phone));
        // The server record must hold all three new values, not only the labels.
        JSONObject u = user();
        assertEquals("Kari Hansen kari@hansen.no 98765432", u.getString("name") + " " + u.getString("email") + " " + u.getString("phone"));
    }

    @Test
    public void cardAddedThroughCardPageAndRemovedAfterConfirming() throws Exception {
        assertEquals("Payment card missing", label(R.id.txt_card));
        page.findViewById(R.id.add_remove_card).performClick();
        WebViewActivity web = Host.follow(lobby, WebViewActivity.class);
        WebView view = web.findViewById(R.id.webview);
        // The payment page's confirm address is loaded with redirects followed. The final URL is
        // what the page client would see when the page finishes.
        String done = Host.load(shadowOf(view).getLastLoadedUrl() + "/confirm?card=4111111111111111", Map.of()).getURL().toString();
        // Passing that URL to onPageFinished makes the card page finish. returnResult then hands
        // its result to the lobby, which shows the masked number.
        shadowOf(view).getWebViewClient().onPageFinished(view, done);
        Host.returnResult(lobby, web);
        assertEquals("**** **** **** 1111", label(R.id.txt_card));
        assertEquals("Remove card", label(R.id.add_remove_card));
        assertEquals("**** **** **** 1111", user().getString("masked_pan"));

        // A second tap on the same button now removes the card, but only after the positive button
        // of the confirm dialog.
        page.findViewById(R.id.add_remove_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("Payment card missing", label(R.id.txt_card));
        assertTrue(user().isNull("masked_pan"));
    }

    @Test
    public void facebookSwitchesAndLogout() throws Exception {
        // With an account set on LoginManager, the first tap connects it and stores its token on
        // the server. The second tap disconnects it and empties the token list.
        LoginManager.setAccount("fb-token-1", "1001", "Kari Nordmann", "kari@example.com");
        page.findViewById(R.id.edit_facebook).performClick();
        Host.settle();
        assertEquals("Tikkio account connected to Facebook", Host.toast());
        assertEquals("Disconnect", label(R.id.edit_facebook));
        assertEquals("[\"fb-token-1\"]", user().getJSONArray("facebook_tokens").toString());
        page.findViewById(R.id.edit_facebook).performClick();
        Host.settle();
        assertEquals("Connect", label(R.id.edit_facebook));
        assertEquals("[]", user().getJSONArray("facebook_tokens").toString());

        String touchId = Strings.getString(R.string.prefs_settings_touch_id);
        SwitchCompat toggle = page.findViewById(R.id.toggle_touchid);
        Application app = RuntimeEnvironment.getApplication();
        // The permission alone is not enough. Without the fingerprint feature the switch stays
        // off, the toast appears and no preference is stored.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        toggle.performClick();
        assertEquals("Fingerprint reading not enabled, go to settings to enable", Host.toast());
        assertFalse(toggle.isChecked() || Prefs.hasValue(touchId));
        // With the feature, a secure keyguard, detected hardware and one enrolled fingerprint, the
        // tap turns the switch on and stores the preference.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        toggle.performClick();
        assertTrue(toggle.isChecked() && Prefs.hasValue(touchId));
        // With no enrolled fingerprints, the next tap leaves the switch off and removes the
        // preference.
        sensor.setDefaultFingerprints(0);
        toggle.performClick();
        assertFalse(toggle.isChecked() || Prefs.hasValue(touchId));

        // The switch acts on the same lobby at once, so the home label is hidden without the
        // activity being recreated.
        page.findViewById(R.id.toggle_text_below_nav_icons).performClick();
        assertEquals(View.GONE, lobby.findViewById(R.id.text_home).getVisibility());
        assertTrue(Prefs.hasValue(Strings.getString(R.string.prefs_settings_navbar_text)));

        // Logout removes the stored user token and starts AuthActivity.
        page.findViewById(R.id.logout).performClick();
        assertFalse(PinStorage.hasUserToken());
        assertEquals(AuthActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
    }
}
