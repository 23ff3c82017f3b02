package com.minelor.spartanwar.google.billing.v3;

import com.minelor.spartanwar.google.billing.v3.model.Inventory;

/** Called on the UI thread with the queried inventory (null on failure). */
public interface OnQueryInventoryFinishedListener {
    /**
     * inventory is null on failure, so check result.isSuccess() first.
     */
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
