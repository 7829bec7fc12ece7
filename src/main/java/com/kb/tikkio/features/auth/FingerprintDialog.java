/*
 * Shows a dialog that runs one fingerprint scan tied to an AES key held in the Android keystore.
 * On create it generates the key and initialises an encrypting cipher with it. If that works, it
 * passes the cipher as a CryptoObject to a FingerprintHandler, which reports results straight to
 * the FingerprintListener taken from the Context. The public show and dismiss methods let outside
 * code reflect those results in the swirl and status text, so they need the views that onCreate
 * finds. Listening is cancelled by the cancel button and again when the dialog leaves the window.
 */
package com.kb.tikkio.features.auth;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;

import com.kb.tikkio.R;
import com.kb.tikkio.app.AppDialog;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;
import com.mattprecious.swirl.SwirlView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintDialog extends AppDialog {
    private android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager;
    private FingerprintListener listener;
    /**
     * Set in onCreate; the cancel button and onDetachedFromWindow use it to stop the scan.
     */
    private FingerprintHandler fingerprintHandler;
    private SwirlView swirlView;
    private CustomFontTextView statusText;

    /**
     * Set by createKey and read again by initCipher, which looks the key up by alias in it.
     */
    private KeyStore keyStore;
    /**
     * Encrypt-mode cipher bound to the keystore key; it is wrapped in the CryptoObject so that the
     * fingerprint scan authorises its use.
     */
    private Cipher cipher;

    public FingerprintDialog(Context context, android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager) {
        super(context);
        // The cast throws ClassCastException at construction if the Context does not implement
        // FingerprintListener.
        this.listener = (FingerprintListener)context;
        this.fingerprintManager = fingerprintManager;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops a scan that is still running when the window goes away, whichever path dismissed
        // the dialog.
        fingerprintHandler.cancelListening();
        this.listener = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_fingerprint);

        fingerprintHandler = new FingerprintHandler();
        // The listener must be set before startListening, which does nothing while the handler's
        // listener is null.
        fingerprintHandler.setListener(this.listener);

        // The key must exist before initCipher, which reads it back by alias; each onCreate
        // generates a new key under that alias.
        createKey();
        boolean didInitialize = initCipher();

        // When initialisation returns false the dialog still shows, but no scan starts, so no
        // listener callback follows.
        if (didInitialize) {
            fingerprintHandler.startListening(this.fingerprintManager, new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject(cipher));
        }

        final CustomFontTextView title = (CustomFontTextView)findViewById(R.id.title);
        title.setTypeface(null, Typeface.BOLD);

        swirlView = (SwirlView) findViewById(R.id.swirl);
        // Starts in the ON state, the same state showHelp returns to.
        swirlView.setState(SwirlView.State.ON, true);

        statusText = (CustomFontTextView) findViewById(R.id.text);

        final CustomFontButton cancelButton = (CustomFontButton)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling here stops the sensor before the dismiss; the second cancel from
                // onDetachedFromWindow does nothing more on an already cancelled signal.
                fingerprintHandler.cancelListening();
                dismiss();
            }
        });
    }

    /**
     * Sets the swirl back to ON, which also leaves an earlier ERROR state, and shows the hint.
     */
    public void showHelp(CharSequence helpMessage) {
        swirlView.setState(SwirlView.State.ON, true);
        statusText.setText(helpMessage);
    }

    /**
     * Only changes the view; nothing here cancels the handler.
     */
    public void showError(CharSequence errorMessage) {
        swirlView.setState(SwirlView.State.ERROR, true);
        statusText.setText(errorMessage);
    }

    /**
     * Animates the swirl to OFF and dismisses; onDetachedFromWindow then cancels listening.
     */
    public void turnOffAndDismiss() {
        swirlView.setState(SwirlView.State.OFF, true);
        dismiss();
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()}
     * method.
     *
     * @return {@code true} if initialization is successful, {@code false} if the key has been
     * permanently invalidated.
     */
    private boolean initCipher() {
        try {
            // The transformation must match the CBC block mode and PKCS7 padding that createKey
            // sets on the key, or init fails with InvalidKeyException.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // The Android keystore has to be loaded, with no input stream, before its entries can
            // be read.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("fingerprint_key", null);
            // In encrypt mode the keystore picks the IV. Because the key requires user
            // authentication, the cipher becomes usable only after a successful scan.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            // Any other keystore failure is rethrown unchecked out of onCreate.
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    protected void createKey() {
        // KeyGenParameterSpec needs API 23, so below that no key is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            KeyGenerator keyGenerator;
            try {
                // A generator from the AndroidKeyStore provider stores the key inside the keystore
                // under the spec's alias rather than handing out its bytes.
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
            } catch (NoSuchAlgorithmException |
                    NoSuchProviderException e) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e);
            }

            try {
                keyStore.load(null);

                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder
                keyGenerator.init(new KeyGenParameterSpec.Builder("fingerprint_key",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require the user to authenticate with a fingerprint to authorize every use
                        // of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                // Stores the key under "fingerprint_key", where initCipher reads it.
                keyGenerator.generateKey();
            } catch (InvalidAlgorithmParameterException
                    | CertificateException | NoSuchAlgorithmException | IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
