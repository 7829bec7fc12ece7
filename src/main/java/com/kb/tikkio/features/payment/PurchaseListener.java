/*
 * Callback a confirm dialog makes through its context when the user confirms.
 */
package com.kb.tikkio.features.payment;

public interface PurchaseListener {
    public void onConfirm();
}
