package com.minelor.spartanwar.google.billing.v3;

/** Called on the UI thread when consuming a purchase has finished. */
public interface OnConsumeFinishedListener {
    /**
     * Test result.isSuccess() before acting on the purchase as consumed.
     */
    void onConsumeFinished(Purchase purchase, IabResult result);
}
