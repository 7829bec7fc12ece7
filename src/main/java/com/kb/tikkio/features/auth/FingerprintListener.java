/*
 * Callbacks through which a fingerprint scan reports its outcome.
 */
package com.kb.tikkio.features.auth;

public interface FingerprintListener {
    void onHelp(CharSequence text);
    void onSucceeded();
    void onError(CharSequence text);
    void onFailed();
}
