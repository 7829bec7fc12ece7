// Stand-in for the Facebook SDK (sign-in service): result callback.
package com.facebook;

/**
 * Receives the outcome of a Facebook operation.
 *
 * @param <RESULT> type of a successful result
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
