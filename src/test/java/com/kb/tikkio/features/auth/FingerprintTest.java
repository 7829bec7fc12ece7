/*
 * Checks that the PIN screen offers fingerprint unlock in a dialog when the touch-id setting is
 * "1". The shadowed device must also report the permission, hardware, a secure keyguard and one
 * enrolled finger. The @Before sets all of that before building the activity, because the activity
 * reads it on start, and then keeps the latest dialog for the tests. Tests drive the shadow sensor
 * and compare the swirl drawable's resource id and the status text. A failed read keeps the
 * draw-on swirl and shows a message, a success clears the try counter and finishes with RESULT_OK,
 * and a sensor error shows the error animation.
 */
package com.kb.tikkio.features.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.mattprecious.swirl.ResourceIds.DrawableIds;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint unlock with the touch-id setting on. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Shadow of the system FingerprintManager. Its authenticationFails and authenticationSucceeds
     * calls feed the callback the PIN screen registered when it started.
     */
    private ShadowFingerprintManager sensor;
    private PinActivity pin;
    /**
     * The fingerprint dialog the PIN screen shows on start; the tests read its swirl image and
     * status text.
     */
    private Dialog dialog;

    /** A signed-in user with a PIN and the touch-id setting on opens the PIN screen on a device with an enrolled finger. */
    @Before
    public void openPinScreen() throws Exception {
        Host.signIn(Host.api());
        Prefs.putString(Strings.getString(R.string.prefs_settings_touch_id), "1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Shadow.extract gives the Robolectric shadow behind the real manager, so enrolment and
        // sensor results can be scripted before the activity asks for them.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        // The draw-on swirl means the dialog is waiting for a finger before any test step runs.
        assertEquals(DrawableIds.swirl_draw_on_animation, swirl());
    }

    /**
     * Returns the resource id the swirl ImageView's drawable was created from, or 0 when the view
     * has no drawable, so animations can be compared by id.
     */
    private int swirl() {
        Drawable image = ((ImageView) dialog.findViewById(R.id.swirl)).getDrawable();
        return image == null ? 0 : shadowOf(image).getCreatedFromResId();
    }

    private String status() {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void recognisedFingerPasses() {
        sensor.authenticationFails();
        Host.settle();
        assertEquals("Fingerprint not recognized", status());
        assertEquals(DrawableIds.swirl_draw_on_animation, swirl());
        assertFalse(pin.isFinishing());
        // A try counter is left in prefs just before the success, to show that a fingerprint
        // unlock removes it the same way a right PIN does.
        String tries = Strings.getString(R.string.prefs_pin_tries);
        Prefs.putString(tries, "1");
        sensor.authenticationSucceeds();
        Host.settle();
        assertFalse(Prefs.hasValue(tries));
        assertEquals(DrawableIds.swirl_draw_off_animation, swirl());
        assertFalse(dialog.isShowing());
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void sensorErrorShowsErrorState() throws Exception {
        // The shadow's pending callback is reached by reflection and invoked with a lockout error
        // directly. get(null) works because the field is static.
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) pending.get(null))
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        Host.settle();
        // The status shows the text passed with the error, and the screen stays open so a PIN can
        // still be entered.
        assertEquals("Too many attempts", status());
        assertEquals(DrawableIds.swirl_fp_to_error_state_animation, swirl());
        assertFalse(pin.isFinishing());
    }
}
