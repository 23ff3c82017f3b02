/*
 * Bridges Google Play in-app billing to the native game side. init builds the IabHelper and
 * queries a fixed SKU list into currentInv. buy starts a purchase flow, and a successful purchase
 * is stored in currentInv, then sent as order id, original JSON and URL-encoded signature to
 * native verifyGPV3Purchase on the GL thread. consumePurchase consumes a stored purchase; on
 * success the purchase is erased and reported to AppsFlyer. currentInv is the state shared by all
 * these steps, and init must run first because most methods dereference mHelper and currentInv
 * without a null check.
 */
package com.minelor.spartanwar.utils.store;

import android.content.Intent;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.google.billing.v3.IabHelper;
import com.minelor.spartanwar.google.billing.v3.IabResult;
import com.minelor.spartanwar.google.billing.v3.OnConsumeFinishedListener;
import com.minelor.spartanwar.google.billing.v3.OnIabPurchaseFinishedListener;
import com.minelor.spartanwar.google.billing.v3.OnIabSetupFinishedListener;
import com.minelor.spartanwar.google.billing.v3.OnQueryInventoryFinishedListener;
import com.minelor.spartanwar.google.billing.v3.Purchase;
import com.minelor.spartanwar.google.billing.v3.model.Inventory;
import com.minelor.spartanwar.google.billing.v3.model.SkuDetails;
import com.minelor.spartanwar.thirdparty.sdk.FacebookSdkUtil;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.melrevik.bravedynasty.ResourceIds;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreUtils {
    private static final boolean DEBUG = true;
    private static final String TAG = "StoreUtils";

    /**
     * Delay before stored purchases are re-sent for verification, 5 s.
     */
    private static final long VERIFY_PURCHASE_DELAY = 1000 * 5;

    static IabHelper mHelper = null;
    static Inventory currentInv = null;
    /**
     * BASE_REQUEST_CODE is a compile-time constant, so this gets 12345 even though it is declared
     * below; the first buy pre-increments it and uses 12346.
     */
    static int latestRequestCode = StoreUtils.BASE_REQUEST_CODE;
    private  static final int BASE_REQUEST_CODE = 12345;

    /**
     * Grows by 100 ms on each consumePurchase call and is not reset in this class, so the third
     * call is scheduled 200 ms out; this spaces the consumeAsync calls apart.
     */
    private static long currentDelay = 0;

    public static void init() {
        mHelper = new IabHelper(GameActivity.instance);
        currentInv = new Inventory();

        // SKU ids are the package name, an amount and a suffix, e.g. "<package>.60.gem"; six gem
        // and ten gift SKUs make 16 ids in all.
        final String packageName = DeviceInfo.getPackageName();
        final ArrayList list = new ArrayList();
        list.add(packageName + ".60.gem");
        list.add(packageName + ".315.gem");
        list.add(packageName + ".1060.gem");
        list.add(packageName + ".2475.gem");
        list.add(packageName + ".3880.gem");
        list.add(packageName + ".8100.gem");
        //add gift
        list.add(packageName + ".1.gift");
        list.add(packageName + ".2.gift");
        list.add(packageName + ".3.gift");
        list.add(packageName + ".8.gift");
        list.add(packageName + ".9.gift");
        list.add(packageName + ".10.gift");
        list.add(packageName + ".12.gift");
        list.add(packageName + ".13.gift");
        list.add(packageName + ".14.gift");
        list.add(packageName + ".15.gift");
        // Setup is asynchronous; if it fails, the inventory query is skipped and currentInv stays
        // the empty Inventory made above, so requestProductData then does nothing.
        mHelper.startSetup(new OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    if (DEBUG)
                        DebugUtil.LogErr(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                // Asks for SKU details of the listed ids as well as owned purchases;
                // mGotInventoryListener swaps the result into currentInv.
                mHelper.queryInventoryAsync(true, list, mGotInventoryListener);
            }
        });
        // Runs right after setup is started, without waiting for it to finish.
        initJNI();
    }
    
    /**
     * Disposes the helper and clears both static fields; afterwards only handleActivityResult
     * tolerates the null helper.
     */
    public static void purge() {
    	if(mHelper != null)
    		mHelper.dispose();
    	mHelper = null;
    	currentInv = null;
    	
    	 // Queued on the GL thread so releaseJNI runs in order with native calls already queued
    	 // there.
    	 GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {   
    		    @Override 
    		    public void run() {
    		    	releaseJNI();
    		    } 
    		}); 
    }

    /**
     * Reads currentInv when called, so before the inventory query finishes it sees only the empty
     * inventory from init; purchases still held there (not yet consumed) are re-sent after
     * VERIFY_PURCHASE_DELAY.
     */
    public static void startVerifyUnfinishedOrders() {
        final List<Purchase> list = currentInv.getAllPurchases();
        if (DEBUG)
            DebugUtil.LogInfo(TAG, String.format("Got unverified purchases size: %d, content: %s", list.size(), list));
        if (list.size() > 0) {
            GameActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //verify each unverified purchase
                    for (Purchase purchase : list) {
                        if (verifyDeveloperPayload(purchase)) {

                            GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // The signature is URL-encoded before crossing to native code,
                                    // so Base64 characters such as '+' and '/' become %2B and %2F.
                                    verifyGPV3Purchase(
                                            purchase.getOrderId(),
                                            purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature())
                                    );
                                }
                            });
                        }
                    }
                }
            }, VERIFY_PURCHASE_DELAY);
        }
    }

    /**
     * Returns false once purge has cleared the helper, so the caller can treat the result as not
     * handled.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public static void requestProductData(Set skuList) {
        if (DEBUG)
            DebugUtil.LogInfo(TAG, "requestProductData: " + skuList);

        // Does nothing until SKU details have loaded into currentInv.
        if (currentInv.getAllSkuDetails().size() > 0)
        {
            // Arrays are sized to the request, but only known SKUs fill them from index 0; with 3
            // requested and 2 known, slot 2 stays null.
            String[] productIds = new String[skuList.size()];
            String[] productPrices = new String[skuList.size()];
            JSONArray productArray = new JSONArray();

            int count = 0;
            for (Object obj : skuList) {
                String sku = (String) obj;
                if (currentInv.hasDetails(sku)) {
                    SkuDetails details = currentInv.getSkuDetails(sku);
                    productIds[count] = sku;
                    productPrices[count] = details.getPrice();
                    count++;
                    if (DEBUG)
                        DebugUtil.LogInfo(TAG, String.format("itemId: %s, itemPrice: %s", sku, details.getPrice()));

                    // A JSON error drops the item from productArray only; it is already counted in
                    // the arrays above.
                    try {
                        JSONObject productObject = new JSONObject();
                        productObject.put("productId", details.getSku());
                        productObject.put("price", details.getPrice());
                        productObject.put("amount", details.getAmount());
                        productObject.put("currency", details.getCurrency());
                        productObject.put("title", details.getTitle());
                        productObject.put("description", details.getDescription());

                        productArray.put(productObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (DEBUG)
                        DebugUtil.LogErr(TAG, "requestProductData not exist, sku: " + sku);
                }
            }

            // The JSON list goes out through the Facebook callback as on_get_sku before the arrays
            // reach the native side.
            FacebookSdkUtil.fbCallBackFunction("on_get_sku", productArray.toString());
            productDataReceived(productIds, productPrices);
        }
    }

    public static void buy(final String itemId) {

        // Returns without action when setup has not finished.
        if (mHelper.isSetupDone()) {
            // launch the purchase flow on the UI thread
            GameActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each flow gets a fresh request code, which the helper matches when
                        // handleActivityResult passes the activity result back.
                        mHelper.launchPurchaseFlow(GameActivity.instance, itemId, ++ latestRequestCode, mPurchaseFinishedListener);
                    } catch (Exception e) {
                        // If launching fails, the native loading state is ended on the GL thread.
                        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
                            public void run() {
                                stopLoading();
                            }
                        });

                        if (DEBUG)
                            DebugUtil.LogException(TAG, e);
                    }
                }
            });
        }
    }

    public static void consumePurchase(final String orderId) {
        // The order id must key a purchase in currentInv, which holds both queried purchases and
        // those added by mPurchaseFinishedListener.
        if (!TextUtils.isEmpty(orderId) && currentInv.hasPurchase(orderId)) {
            if (DEBUG)
                DebugUtil.LogDebug(TAG, "consumePurchase: " + currentInv.getPurchase(orderId));
            try {
                GameActivity.handler.postDelayed(new Runnable() {
                    public void run() {
                        // The purchase is looked up again when the delayed task runs, not when it
                        // is posted.
                        mHelper.consumeAsync(currentInv.getPurchase(orderId), mConsumeFinishedListener);
                    }
                }, currentDelay);
                currentDelay += 100;
            } catch (Exception e) {
                if (DEBUG)
                    DebugUtil.LogException(TAG, e);
            }
        }
    }

    private static native void productDataReceived(String[] productIds, String[] productPrices);

    private static native void initJNI();

    static native void verifyGPV3Purchase(String orderId, String purchaseData, String signature);

    static native void releaseJNI();

    static native void stopLoading();

    /**
     * On failure only stopLoading is sent to native code; on success the purchase is stored so
     * consumePurchase can find it by order id, then passed to native verification.
     */
    static OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (DEBUG)
                DebugUtil.LogDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                if (DEBUG)
                    DebugUtil.LogErr(TAG, String.format("Purchase failed, error info: %s", result.getMessage()));

                GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        stopLoading();
                    }
                });
                return;
            }

            // verifyDeveloperPayload returns true for every purchase, so this branch is never
            // taken.
            if (!verifyDeveloperPayload(purchase)) {
                if (DEBUG)
                    DebugUtil.LogErr(TAG, "Error purchasing: verifyDeveloperPayload failed.");
                return;
            }

            // keep the purchase in the inventory until it is consumed
            currentInv.addPurchase(purchase);

            GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    verifyGPV3Purchase(
                            purchase.getOrderId(),
                            purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature()));
                }
            });
        }
    };

    static OnConsumeFinishedListener mConsumeFinishedListener = new OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            if (DEBUG)
                DebugUtil.LogDebug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // On failure the purchase stays in currentInv, so a later startVerifyUnfinishedOrders
            // sends it for verification again.
            if (result.isSuccess()) {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "Consumption successful. Provisioning.");

                currentInv.erasePurchase(purchase.getOrderId());
                trackPurchaseEvent(purchase);

            } else {
                if (DEBUG)
                    DebugUtil.LogErr(TAG, "Consumption faild. Error info: " + result.getMessage());
            }
        }
    };

    static OnQueryInventoryFinishedListener mGotInventoryListener = new OnQueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                if (DEBUG)
                    DebugUtil.LogErr(TAG, "Failed to query inventory: " + result);
                return;
            }
            if (DEBUG)
                DebugUtil.LogDebug(TAG, "Query inventory was successful.");
            // Replaces the whole inventory object with the query result, including owned purchases
            // and SKU details.
            currentInv = inventory;
        }
    };

    static boolean verifyDeveloperPayload(Purchase purchase) {
        // the developer payload is not checked, every purchase is accepted
        return true;
    }

    /**
     * Maps the product id to a ResourceIds field by turning dots into underscores, e.g.
     * "a.b.60.gem" becomes "a_b_60_gem", and reads that field's int as a string resource id. Any
     * failure leaves the text "Price not defined".
     */
    private static String getProductPriceInUSD(String productId) {

        String productPrice = "Price not defined";
        try {
            Field field = ResourceIds.class.getField(productId.replace(".", "_"));
            if (field != null) {
                productPrice = GameActivity.instance.getString(field.getInt(null));
            }
        } catch (Exception e) {
            if (DEBUG)
                DebugUtil.LogException(TAG, e);
        }

        if (DEBUG)
            DebugUtil.LogDebug(TAG, String.format("getProductPrice, productId: %s, price: %s",
                    productId, productPrice));
        return productPrice;
    }

    /**
     * Track "af_purchase" event in Appsflyer
     * 
     * @param purchase the consumed purchase
     */
    static void trackPurchaseEvent(Purchase purchase) {
        // Null purchases are ignored, and any exception while building or sending the event is
        // caught and only logged.
        if (purchase == null)
            return;

        try {
            String productId = purchase.getSku();
            SkuDetails product = null;
            if (currentInv.hasDetails(productId)) {
                product = currentInv.getSkuDetails(productId);
            }

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_receipt_id", purchase.getOrderId());
            eventValue.put("af_content_id", purchase.getSku());
            eventValue.put("af_date_a", purchase.getPurchaseTime());
            eventValue.put("af_date_b", purchase.getConsumeTime());
            eventValue.put("af_payment_info_available", purchase.getOriginalJson());

            // Currency, type, description, amount and price are added only when SKU details for
            // the purchased product are in currentInv.
            if (product != null) {
                eventValue.put("af_currency", product.getCurrency());
                eventValue.put("af_content_type", product.getType());
                eventValue.put("af_description", product.getDescription());
                eventValue.put("af_quantity", product.getAmount());
                eventValue.put("af_price", product.getPrice());
            }

            AppsFlyerLib.trackEvent(GameActivity.instance, "af_purchase", eventValue);
        } catch (Exception e) {
            if (DEBUG)
                DebugUtil.LogException(TAG, e);
        }
    }
}
