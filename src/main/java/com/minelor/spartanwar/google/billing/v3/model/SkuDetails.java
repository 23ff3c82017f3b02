/*
 * Parses one product-details JSON string once, in the constructor, into final fields, and keeps
 * the raw string for toString. Only malformed JSON throws JSONException; after construction
 * nothing changes.
 */
package com.minelor.spartanwar.google.billing.v3.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Store listing of one product, from one DETAILS_LIST JSON entry. */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mAmount;
    private final String mCurrency;
    private final String mTitle;
    private final String mDescription;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString and optLong do not throw on missing keys: a missing string field becomes ""
        // and a missing number becomes 0.
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        // A missing or unparsable price_amount_micros leaves 0, the same value a price of zero
        // would give.
        mAmount = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // The raw text is used only by toString, so logs show every field, including the ones not
        // parsed here.
        mJson = json;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    /** Formatted price with currency sign, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    /** Price in micro-units of the currency (price_amount_micros): 990000 for 0.99. */
    public long getAmount() {
        return mAmount;
    }

    /** ISO 4217 currency code (price_currency_code). */
    public String getCurrency() {
        return mCurrency;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
