/*
 * Wraps the billing service's AIDL interface. startSetup binds the service and, once
 * isBillingSupported passes, publishes it in mService and sets mSetupDone. Each later call reads
 * mService once into a local and reports notReady when it is null. Every outcome is an IabResult
 * carrying either a service response code or one of the negative helper codes below. A purchase
 * spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult matches and clears them when the Play Store activity returns.
 */
package com.minelor.spartanwar.google.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.minelor.spartanwar.google.billing.v3.model.Inventory;
import com.minelor.spartanwar.google.billing.v3.model.SkuDetails;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Client of the Play Store in-app billing service, API version 3, for one-time
 * ("inapp") products. Purchase signatures are not verified here.
 *
 * Setup, buying and activity results run on the UI thread and call their listener
 * there directly; queryInventoryAsync and consumeAsync talk to the service on a
 * worker thread and post their listener call to the main looper. Nothing is
 * delivered after dispose().
 */
@SuppressWarnings("deprecation") // Bundle.get/getParcelable(String): their typed forms need API 33
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Passed as the apiVersion argument to every service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    // billing service response codes
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // helper-side error codes
    static final int ERROR_REMOTE_EXCEPTION = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_SEND_INTENT_FAILED = -1004;
    static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int ERROR_MISSING_TOKEN = -1007;

    // bundle and intent keys
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    /** getSkuDetails answers at most this many skus per call. */
    private static final int SKU_DETAILS_BATCH = 20;

    private final Context mContext;
    private final String mPackageName;
    /**
     * Worker threads post their listener calls here; dispose removes any still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null from startSetup until unbind; while it is set, a further startSetup throws.
     */
    private ServiceConnection mServiceConn;
    /**
     * volatile because worker threads read it while onServiceDisconnected may null it on the main
     * thread; each method copies it to a local once, so it cannot change mid-call.
     */
    private volatile IInAppBillingService mService;
    private volatile boolean mSetupDone;
    /**
     * Once true it stays true; every listener path checks it, so nothing reaches a caller after
     * dispose.
     */
    private volatile boolean mDisposed;

    // the purchase flow waiting for its activity result (UI thread only)
    private int mPurchaseRequestCode;
    /**
     * Non-null only while a purchase flow awaits its result; handleActivityResult clears it before
     * calling it, so each flow gets one result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Activity activity) {
        Context app = activity.getApplicationContext();
        // The application context is kept for the binding rather than the activity; the activity
        // is used only if that context is null.
        mContext = app != null ? app : activity;
        mPackageName = mContext.getPackageName();
    }

    /**
     * Binds the Play Store billing service and checks that it supports API 3 "inapp"
     * billing. If no service can be bound or none answers, the result fails with
     * BILLING_UNAVAILABLE (3).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed bindService clears mServiceConn, so setup can be started again after that case.
        // Once the service has connected, even with an error, another call throws.
        if (mDisposed || mServiceConn != null)
            throw new IllegalStateException("IabHelper setup already started or helper disposed");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (mDisposed)
                    return;
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder.
                if (service == null) {
                    setupFinished(listener, new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                            "In-app billing unavailable: the billing service did not answer"));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != RESPONSE_OK) {
                        setupFinished(listener, new IabResult(response,
                                "In-app billing unavailable: billing API 3 for inapp items not supported"));
                        return;
                    }
                } catch (RemoteException e) {
                    DebugUtil.LogException(TAG, e);
                    setupFinished(listener, new IabResult(ERROR_REMOTE_EXCEPTION,
                            "In-app billing unavailable: remote exception during setup"));
                    return;
                }
                // The service is published only after the support check passes, so other methods
                // see it only when it is usable.
                mService = service;
                mSetupDone = true;
                setupFinished(listener, new IabResult(RESPONSE_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped here. mSetupDone stays true, so calls made before
                // the system reconnects get the notReady result.
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when nothing answers BIND_ACTION in the Play Store
            // package; a SecurityException is treated the same way.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            DebugUtil.LogException(TAG, e);
            bound = false;
        }
        if (!bound) {
            // The listener is called synchronously on this path, before startSetup returns.
            unbind();
            setupFinished(listener, new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "In-app billing unavailable: no billing service on this device"));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Reads the owned purchases and, if querySkuDetails, the details of the owned
     * skus and of moreSkus, on a worker thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
                                    final OnQueryInventoryFinishedListener listener) {
        // moreSkus is copied on the calling thread, so later changes by the caller do not reach
        // the worker; null means no extra skus.
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory);
            // Details are asked for only after the purchases were read, because the owned skus are
            // part of the details query.
            if (result.isSuccess() && querySkuDetails)
                result = querySkuDetails(inventory, skus);
            final IabResult r = result;
            // On any failure the listener gets a null inventory, never a partial one.
            final Inventory inv = result.isSuccess() ? inventory : null;
            postToUi(() -> {
                if (listener != null)
                    listener.onQueryInventoryFinished(r, inv);
            });
        }, "IabHelper-queryInventory").start();
    }

    /**
     * Starts buying sku: gets the buy intent from the service and starts it from act
     * for a result with requestCode, which must then be passed to handleActivityResult.
     * Failures before that are reported to the listener straight away.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        // Read once, so a disconnect during this call cannot null it between the check and its
        // use.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            purchaseFinished(listener, notReady(), null);
            return;
        }
        try {
            // The empty last argument is the developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, "");
            if (buyIntentBundle == null) {
                purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "No answer to buying " + sku), null);
                return;
            }
            // A missing response code counts as OK; see responseCodeOf.
            int response = responseCodeOf(buyIntentBundle.get(RESPONSE_CODE));
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            if (response != RESPONSE_OK || pendingIntent == null) {
                // An OK code without a pending intent becomes ERROR_BAD_RESPONSE, so success is
                // never reported from this method.
                purchaseFinished(listener, new IabResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE,
                        "Unable to buy " + sku), null);
                return;
            }
            // The request code and listener are stored before the intent starts, because its
            // result can only be matched against them afterwards.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            // The three zeros are the flags mask, flags values and extra flags.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            DebugUtil.LogException(TAG, e);
            // The flow never started, so the stored listener is cleared and called directly
            // instead.
            mPurchaseListener = null;
            purchaseFinished(listener, new IabResult(ERROR_SEND_INTENT_FAILED,
                    "Failed to send the buy intent for " + sku), null);
        } catch (RemoteException e) {
            DebugUtil.LogException(TAG, e);
            purchaseFinished(listener, new IabResult(ERROR_REMOTE_EXCEPTION,
                    "Remote exception while buying " + sku), null);
        }
    }

    /**
     * Hands an activity result to the pending purchase flow.
     *
     * @return true if it was the result of that flow (its listener has been called)
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives when no flow waits, is left to
        // the caller.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null || requestCode != mPurchaseRequestCode)
            return false;
        // Cleared before any listener call, so a repeated result for the same code is not
        // delivered twice.
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            // A canceled result keeps the service's code when it is not OK, else it becomes
            // USER_CANCELED: no data gives 1, and a RESPONSE_CODE of 3 gives 3.
            int response = data == null ? RESPONSE_USER_CANCELED : responseCodeOf(data);
            purchaseFinished(listener, new IabResult(response != RESPONSE_OK ? response : RESPONSE_USER_CANCELED,
                    "Purchase canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            purchaseFinished(listener, new IabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase result code " + resultCode), null);
        } else if (data == null) {
            purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
        } else {
            // RESULT_OK still needs an OK or missing response code plus both the purchase data and
            // the signature before a Purchase is built.
            int response = responseCodeOf(data);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (response != RESPONSE_OK) {
                purchaseFinished(listener, new IabResult(response, "Problem purchasing item."), null);
            } else if (purchaseData == null || signature == null) {
                purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE,
                        "Purchase result without purchase data or signature."), null);
            } else {
                try {
                    Purchase purchase = new Purchase(purchaseData, signature);
                    purchaseFinished(listener, new IabResult(RESPONSE_OK, "Success"), purchase);
                } catch (JSONException e) {
                    DebugUtil.LogException(TAG, e);
                    purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE,
                            "Failed to parse purchase data."), null);
                }
            }
        }
        return true;
    }

    /** Consumes purchase on a worker thread, so that its sku can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(() -> {
            // On success consume marks the purchase itself, and the listener gets that same object
            // back with the result.
            final IabResult result = consume(purchase);
            postToUi(() -> {
                if (listener != null)
                    listener.onConsumeFinished(purchase, result);
            });
        }, "IabHelper-consume").start();
    }

    /** Unbinds the service; no listener is called after this. */
    public void dispose() {
        // Set before anything else, so callbacks already running see it. Queued posts are removed
        // here, and postToUi checks it again for anything posted later.
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
        mHandler.removeCallbacksAndMessages(null);
        unbind();
        mService = null;
    }

    private IabResult queryPurchases(Inventory inventory) {
        IInAppBillingService service = mService;
        if (service == null)
            return notReady();
        try {
            String continuationToken = null;
            // Pages through owned items: each answer may carry a continuation token, and the loop
            // stops when it is null or empty. A bad page ends the whole query; the caller then
            // discards the inventory, including items from earlier pages.
            do {
                Bundle owned = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continuationToken);
                if (owned == null)
                    return new IabResult(ERROR_BAD_RESPONSE, "No answer when querying owned items.");
                int response = responseCodeOf(owned.get(RESPONSE_CODE));
                if (response != RESPONSE_OK)
                    return new IabResult(response, "Error querying owned items.");
                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Data and signatures are paired by index, so lists of different length are
                // rejected.
                if (data == null || signatures == null || data.size() != signatures.size())
                    return new IabResult(ERROR_BAD_RESPONSE, "Bad owned items answer.");
                for (int i = 0; i < data.size(); i++)
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
            return new IabResult(RESPONSE_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            DebugUtil.LogException(TAG, e);
            return new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while querying owned items.");
        } catch (JSONException e) {
            DebugUtil.LogException(TAG, e);
            return new IabResult(ERROR_BAD_RESPONSE, "Failed to parse owned items.");
        }
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) {
        IInAppBillingService service = mService;
        if (service == null)
            return notReady();
        // LinkedHashSet drops duplicate skus while keeping owned skus first, then moreSkus in
        // their order.
        Set<String> skuSet = new LinkedHashSet<String>();
        for (Purchase purchase : inventory.getAllPurchases())
            skuSet.add(purchase.getSku());
        skuSet.addAll(moreSkus);
        List<String> skus = new ArrayList<String>(skuSet);
        try {
            // Batches of 20: 45 skus give queries for indexes 0 to 19, 20 to 39 and 40 to 44. With
            // no skus the loop does not run and the result is success.
            for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
                Bundle query = new Bundle();
                query.putStringArrayList(ITEM_ID_LIST,
                        new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
                Bundle details = service.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
                if (details == null)
                    return new IabResult(ERROR_BAD_RESPONSE, "No answer when querying item details.");
                int response = responseCodeOf(details.get(RESPONSE_CODE));
                ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
                // An OK answer without DETAILS_LIST becomes ERROR_BAD_RESPONSE; a non-OK code is
                // passed on as it is.
                if (response != RESPONSE_OK || list == null)
                    return new IabResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE,
                            "Error querying item details.");
                for (String json : list)
                    inventory.addSkuDetails(new SkuDetails(json));
            }
            return new IabResult(RESPONSE_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            DebugUtil.LogException(TAG, e);
            return new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while querying item details.");
        } catch (JSONException e) {
            DebugUtil.LogException(TAG, e);
            return new IabResult(ERROR_BAD_RESPONSE, "Failed to parse item details.");
        }
    }

    private IabResult consume(Purchase purchase) {
        IInAppBillingService service = mService;
        if (service == null)
            return notReady();
        // A null purchase or an empty token fails without calling the service.
        if (purchase == null || TextUtils.isEmpty(purchase.getToken()))
            return new IabResult(ERROR_MISSING_TOKEN, "No purchase token to consume: " + purchase);
        try {
            int response = service.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
            if (response != RESPONSE_OK)
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            // Only a successful consume marks the purchase, with the current time.
            purchase.markConsumed(System.currentTimeMillis());
            return new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            DebugUtil.LogException(TAG, e);
            return new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * Uses code 3, the same as unsupported billing, for a helper that is not set up or has lost
     * its service.
     */
    private IabResult notReady() {
        return new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                "In-app billing unavailable: helper not set up or service disconnected");
    }

    private void setupFinished(OnIabSetupFinishedListener listener, IabResult result) {
        // Setup and purchase listeners run on the calling thread rather than being posted, so
        // mDisposed is checked here directly.
        if (listener != null && !mDisposed)
            listener.onIabSetupFinished(result);
    }

    private void purchaseFinished(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        if (listener != null && !mDisposed)
            listener.onIabPurchaseFinished(result, purchase);
    }

    private void postToUi(final Runnable callback) {
        // mDisposed is checked again when the post runs, which covers workers that post after
        // dispose has emptied the queue.
        mHandler.post(() -> {
            if (!mDisposed)
                callback.run();
        });
    }

    private void unbind() {
        // Does nothing when nothing was bound. unbindService throws IllegalArgumentException for a
        // connection that is not registered, and that is ignored.
        if (mServiceConn == null)
            return;
        try {
            mContext.unbindService(mServiceConn);
        } catch (IllegalArgumentException e) {
            // not bound
        }
        mServiceConn = null;
    }

    /**
     * A result intent without extras counts as OK.
     */
    private static int responseCodeOf(Intent data) {
        Bundle extras = data.getExtras();
        return responseCodeOf(extras == null ? null : extras.get(RESPONSE_CODE));
    }

    /** RESPONSE_CODE may come as Integer or Long; a missing one means OK. */
    private static int responseCodeOf(Object code) {
        // Integer 0 and Long 0L both give 0, as does a missing code; any other type, such as a
        // String, gives ERROR_BAD_RESPONSE.
        if (code == null)
            return RESPONSE_OK;
        if (code instanceof Number)
            return ((Number) code).intValue();
        return ERROR_BAD_RESPONSE;
    }
}
