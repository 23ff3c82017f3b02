package com.minelor.spartanwar.google.billing.v3;

/** Called on the UI thread when {@link IabHelper#startSetup} has finished. */
public interface OnIabSetupFinishedListener {
    /**
     * On failure, result.getMessage() already names the response code.
     */
    void onIabSetupFinished(IabResult result);
}
