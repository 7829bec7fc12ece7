package com.kb.tikkio.features.auth;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;

import com.kb.tikkio.app.ContextHolder;

/**
 * Passes fingerprint callbacks on to FingerprintListener. The callbacks use the listener without a
 * null check; startListening only registers when a listener is set, and the dialog cancels before
 * clearing it.
 */
@TargetApi(23)
public class FingerprintHandler extends android.support.v4.d.a.a.b {
    private android.support.v4.f.d cancellationSignal;
    private FingerprintListener listener;

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    public void startListening(android.support.v4.d.a.a fingerprintManager, android.support.v4.d.a.a.d cryptoObject) {
        if (this.listener != null) {
            cancellationSignal = new android.support.v4.f.d();
            // Without USE_FINGERPRINT granted, listening quietly does not start. The signal is
            // still created, so cancelListening works.
            if (android.support.v4.app.a.a(ContextHolder.getInstance().getContext(), "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
                fingerprintManager.a(cryptoObject, 0, cancellationSignal, this, null);
            }
        }
    }

    public void cancelListening() {
        // Null until startListening has run with a listener set.
        if (cancellationSignal != null) {
            cancellationSignal.a();
        }
    }

    @Override
    public void a(int errMsgId, CharSequence errString) {
        this.listener.onHelp(errString);
    }

    @Override
    public void b(int helpMsgId, CharSequence helpString) {
        this.listener.onError(helpString);
    }

    @Override
    public void a() {
        this.listener.onFailed();
    }

    @Override
    public void a(android.support.v4.d.a.a.c result) {
        this.listener.onSucceeded();
    }
}
