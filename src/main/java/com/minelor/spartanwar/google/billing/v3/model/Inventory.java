package com.minelor.spartanwar.google.billing.v3.model;

import com.minelor.spartanwar.google.billing.v3.Purchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases, keyed by order id, and product details, keyed by sku.
 * Methods are synchronized: the game reads and changes it from several threads.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps insertion order, so the getAll lists come back in the order items were
     * added.
     */
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

    public synchronized boolean hasPurchase(String orderId) {
        return mPurchases.containsKey(orderId);
    }

    public synchronized Purchase getPurchase(String orderId) {
        return mPurchases.get(orderId);
    }

    /** A copy of the purchases held now. */
    public synchronized List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases.values());
    }

    public synchronized void addPurchase(Purchase purchase) {
        // A purchase whose order id is already held replaces it; purchases lacking orderId all
        // share the key "".
        mPurchases.put(purchase.getOrderId(), purchase);
    }

    public synchronized void erasePurchase(String orderId) {
        mPurchases.remove(orderId);
    }

    public synchronized boolean hasDetails(String sku) {
        return mSkuDetails.containsKey(sku);
    }

    public synchronized SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    /** A copy of the product details held now. */
    public synchronized List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuDetails.values());
    }

    public synchronized void addSkuDetails(SkuDetails details) {
        // Details for an sku already held replace the older entry.
        mSkuDetails.put(details.getSku(), details);
    }
}
