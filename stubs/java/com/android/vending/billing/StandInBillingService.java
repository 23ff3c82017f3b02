/*
 * Stand-in for the Play Store's in-app billing service (the service behind the
 * "com.android.vending.billing.InAppBillingService.BIND" intent, billing API 3),
 * for tests. Nothing in the app binds it: a test hands it to Robolectric, e.g.
 *
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *           StandInBillingService.bindIntent(), StandInBillingService.componentName(),
 *           new StandInBillingService(application));
 *
 * It answers like a store where nothing has been paid: billing is supported, nothing
 * is owned, every sku asked for has details made from its name, and a buy ends
 * "cancelled". A test can mark a sku paid with setPaid(sku, true); buying it then
 * ends with a purchase, which is owned until consumed. The activity result of the
 * last buy (what the store's buy screen would return) is given by lastPurchaseResult()
 * and lastPurchaseResultCode(), for the test to pass to onActivityResult.
 * State is static, shared by all instances; reset() clears it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String PURCHASE_ACTION = "com.android.vending.billing.STAND_IN_PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Object LOCK = new Object();
    private static final Set<String> sPaidSkus = new HashSet<String>();
    /** Paid, not yet consumed purchases, keyed by purchase token. */
    private static final Map<String, Owned> sOwned = new LinkedHashMap<String, Owned>();
    private static int sPurchaseCount;
    private static Intent sLastResult;
    private static int sLastResultCode = Activity.RESULT_CANCELED;

    private final Context mContext;

    /** context is used to make the buy PendingIntent. */
    public StandInBillingService(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The intent the billing client binds with (action and package of the Play Store service). */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
    }

    /** A component name to register this service under. */
    public static ComponentName componentName() {
        return new ComponentName(VENDING_PACKAGE, StandInBillingService.class.getName());
    }

    /** Marks sku as paid (buying it succeeds) or not (buying it ends cancelled). */
    public static void setPaid(String sku, boolean paid) {
        synchronized (LOCK) {
            if (paid)
                sPaidSkus.add(sku);
            else
                sPaidSkus.remove(sku);
        }
    }

    /**
     * The result Intent of the last buy: RESPONSE_CODE 0 with INAPP_PURCHASE_DATA and
     * INAPP_DATA_SIGNATURE for a paid sku, RESPONSE_CODE 1 (user canceled) otherwise;
     * null if no buy intent was given out (none yet, or the last buy was refused).
     */
    public static Intent lastPurchaseResult() {
        synchronized (LOCK) {
            return sLastResult == null ? null : new Intent(sLastResult);
        }
    }

    /** The activity result code going with lastPurchaseResult(): RESULT_OK or RESULT_CANCELED. */
    public static int lastPurchaseResultCode() {
        synchronized (LOCK) {
            return sLastResultCode;
        }
    }

    /** Forgets paid skus, owned purchases and the last buy. */
    public static void reset() {
        synchronized (LOCK) {
            sPaidSkus.clear();
            sOwned.clear();
            sPurchaseCount = 0;
            sLastResult = null;
            sLastResultCode = Activity.RESULT_CANCELED;
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            // Every sku asked for gets details, including ones the real store leaves out of
            // DETAILS_LIST, and all share the same $0.99 price.
            details.add(json("productId", sku, "type", type, "price", "$0.99", "price_amount_micros", 990000L,
                    "price_currency_code", "USD", "title", sku, "description", sku));
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        int requestCode;
        synchronized (LOCK) {
            sLastResult = null;
            sLastResultCode = Activity.RESULT_CANCELED;
            for (Owned owned : sOwned.values()) {
                if (owned.sku.equals(sku)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
            }
            requestCode = ++sPurchaseCount;
            Intent result = new Intent();
            if (sPaidSkus.contains(sku)) {
                String token = "stand-in-token." + requestCode + "." + sku;
                String data = json("orderId", String.format("GPA.0000-0000-0000-%05d", requestCode),
                        "packageName", packageName, "productId", sku, "purchaseTime", System.currentTimeMillis(),
                        "purchaseState", 0, "developerPayload", developerPayload == null ? "" : developerPayload,
                        "purchaseToken", token);
                String signature = sign(data);
                // The purchase is owned as soon as the buy intent is given out, before any buy
                // screen runs; in the real store it exists only once the user completes the buy.
                sOwned.put(token, new Owned(sku, data, signature));
                result.putExtra("RESPONSE_CODE", RESULT_OK);
                result.putExtra("INAPP_PURCHASE_DATA", data);
                result.putExtra("INAPP_DATA_SIGNATURE", signature);
                sLastResultCode = Activity.RESULT_OK;
            } else {
                result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            }
            sLastResult = result;
        }
        Intent buyScreen = new Intent(PURCHASE_ACTION).setPackage(VENDING_PACKAGE).putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, requestCode, buyScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (LOCK) {
            for (Owned owned : sOwned.values()) {
                skus.add(owned.sku);
                data.add(owned.data);
                signatures.add(owned.signature);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (LOCK) {
            return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Not a real store signature: base64 of the data's SHA-256. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Owned {
        final String sku;
        final String data;
        final String signature;

        Owned(String sku, String data, String signature) {
            this.sku = sku;
            this.data = data;
            this.signature = signature;
        }
    }
}
