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
import android.security.keystore.KeyGenParameterSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.welnoro.swirl.ResourceIds.DrawableIds;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Job 9: fingerprint unlock with the touch-id setting on. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /** Stands in for the device's key store, which the JVM lacks: AES keys generated for an alias and kept by it. */
    public static final class DeviceKeyStore extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            super("AndroidKeyStore", "1", "device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            protected void engineInit(SecureRandom random) {
            }

            protected void engineInit(int size, SecureRandom random) {
            }

            protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) {
                return KEYS.get(alias);
            }

            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            public Date engineGetCreationDate(String alias) {
                return null;
            }

            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }

            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            public int engineSize() {
                return KEYS.size();
            }

            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            public void engineStore(OutputStream stream, char[] password) {
            }

            public void engineLoad(InputStream stream, char[] password) {
            }
        }
    }

    private ShadowFingerprintManager sensor;
    private PinActivity pin;
    private Dialog dialog;

    /** A signed-in user with a PIN and the touch-id setting on opens the PIN screen on a device with an enrolled finger. */
    @Before
    public void openPinScreen() throws Exception {
        Host.signIn(Host.api());
        Prefs.putString(Strings.getString(R.string.prefs_settings_touch_id), "1");
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(DrawableIds.swirl_draw_on_animation, swirl());
    }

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
        sensor.authenticationSucceeds();
        Host.settle();
        assertEquals(DrawableIds.swirl_draw_off_animation, swirl());
        assertFalse(dialog.isShowing());
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void sensorErrorShowsErrorState() throws Exception {
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) pending.get(null))
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        Host.settle();
        assertEquals("Too many attempts", status());
        assertEquals(DrawableIds.swirl_fp_to_error_state_animation, swirl());
        assertFalse(pin.isFinishing());
    }
}
