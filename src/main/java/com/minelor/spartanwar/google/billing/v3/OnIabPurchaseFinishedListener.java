package com.minelor.spartanwar.google.billing.v3;

/** Called on the UI thread when a purchase flow ends; purchase is null on failure. */
public interface OnIabPurchaseFinishedListener {
    /**
     * Test result first: purchase is null when the flow failed.
     */
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
