package com.minelor.spartanwar.google.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as the billing service reports it: the purchase JSON
 * (INAPP_PURCHASE_DATA) and its signature (INAPP_DATA_SIGNATURE).
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;
    /**
     * Volatile because markConsumed and getConsumeTime may run on different threads.
     */
    private volatile long mConsumeTime;

    /**
     * Missing fields read as "" (or 0 for purchaseTime); only malformed JSON throws JSONException.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        // A null signature is stored as "", so getSignature never returns null.
        mSignature = signature == null ? "" : signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /** When the item was bought: purchaseTime from the purchase JSON, ms since the epoch. */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /** When this purchase was consumed through {@link IabHelper}, ms since the epoch; 0 if not yet. */
    public long getConsumeTime() {
        return mConsumeTime;
    }

    /**
     * Package-private: only code in this package records a consume.
     */
    void markConsumed(long time) {
        mConsumeTime = time;
    }

    @Override
    public String toString() {
        return "Purchase(orderId: " + mOrderId + ", sku: " + mSku + "): " + mOriginalJson;
    }
}
