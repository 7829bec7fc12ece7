/*
 * Starts a fingerprint authentication with a given CryptoObject and forwards each result callback
 * unchanged to one FingerprintListener. The listener must be set before startListening. The
 * cancellation signal kept here lets cancelListening stop the most recently started scan.
 */
package com.kb.tikkio.features.auth;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import com.kb.tikkio.app.ContextHolder;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback {
    private android.support.v4.os.CancellationSignal cancellationSignal;
    private FingerprintListener listener;

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    public void startListening(android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager, android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject cryptoObject) {
        if (this.listener != null) {
            // The signal is created before the permission check, so cancelListening still has a
            // signal to cancel when no scan starts.
            cancellationSignal = new android.support.v4.os.CancellationSignal();
            // The permission is checked against the application Context from ContextHolder.
            // Without it the method returns silently and no callback arrives.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(ContextHolder.getInstance().getContext(), "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
                // Passes flags 0 and a null Handler; this object receives every callback.
                fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
            }
        }
    }

    public void cancelListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        this.listener.onError(errString);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        this.listener.onHelp(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        this.listener.onFailed();
    }

    @Override
    public void onAuthenticationSucceeded(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
        this.listener.onSucceeded();
    }
}
