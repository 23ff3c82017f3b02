package com.minelor.spartanwar.utils.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.appsflyer.AppsFlyerLib;
import com.minelor.spartanwar.GameTestCase;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StorePurchaseTest extends GameTestCase {
    private static final String GEMS_60 = "com.melrevik.bravedynasty.60.gem";
    private static final String GEMS_315 = "com.melrevik.bravedynasty.315.gem";

    @After
    public void resetStore() {
        // Without this, a sku marked paid here would stay paid and owned in later tests, and a
        // second buy of it would be refused as already owned.
        StandInBillingService.reset();
    }

    /** Binds the stand-in Play Store service and sets the store up again, as the start does. */
    private void startStoreWithStandIn() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                StandInBillingService.bindIntent(), StandInBillingService.componentName(),
                new StandInBillingService(activity));
        StoreUtils.init();
        // Details arrive after the bind and the sku query, so init returning is not enough; a
        // known sku having details shows the query has finished.
        waitUntil(() -> StoreUtils.currentInv.hasDetails(GEMS_60));
    }

    /** Buys sku and hands the store's answer to the activity as Android would. */
    private void buyAndReturn(String sku) {
        StoreUtils.buy(sku);
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                StandInBillingService.lastPurchaseResultCode(), StandInBillingService.lastPurchaseResult());
    }

    /** Waits until everything queued on the GL thread so far has run. */
    private void drainGlThread() {
        AtomicBoolean ran = new AtomicBoolean();
        activity.glSurfaceView.queueEvent(() -> ran.set(true));
        waitUntil(ran::get);
    }

    @Test
    public void paidPurchaseIsVerifiedKeptAndConsumed() throws Exception {
        startStoreWithStandIn();
        assertEquals(16, StoreUtils.currentInv.getAllSkuDetails().size());
        assertEquals("$0.99", StoreUtils.currentInv.getSkuDetails(GEMS_315).getPrice());

        // an unknown sku is left out of what the engine gets
        StoreUtils.requestProductData(new LinkedHashSet<>(Arrays.asList(GEMS_60, "no.such.sku", GEMS_315)));
        assertTrue(engineTold("StoreUtils.productDataReceived(obj, obj)"));
        String prefix = "LuaJavaBridge.callLuaGlobalFunctionWithString(on_get_sku, ";
        waitUntil(() -> engineCalls().stream().anyMatch(c -> c.startsWith(prefix)));
        String call = engineCalls().stream().filter(c -> c.startsWith(prefix)).findFirst().get();
        // The engine call's argument is the JSON array text; the prefix and the closing
        // parenthesis are cut off before parsing.
        JSONArray products = new JSONArray(call.substring(prefix.length(), call.length() - 1));
        // Two of three ids come back, in the order they were asked for, which the LinkedHashSet
        // keeps.
        assertEquals(2, products.length());
        assertEquals(GEMS_60, products.getJSONObject(0).getString("productId"));
        assertEquals(GEMS_315, products.getJSONObject(1).getString("productId"));

        StandInBillingService.setPaid(GEMS_60, true);
        buyAndReturn(GEMS_60);
        String json = StandInBillingService.lastPurchaseResult().getStringExtra("INAPP_PURCHASE_DATA");
        String signature = StandInBillingService.lastPurchaseResult().getStringExtra("INAPP_DATA_SIGNATURE");
        String orderId = new JSONObject(json).getString("orderId");
        // The signature is base64 and may hold '+', '/' or '=', which is why the expected call
        // carries it URL-encoded in UTF-8.
        String verify = "StoreUtils.verifyGPV3Purchase(" + orderId + ", " + json + ", "
                + URLEncoder.encode(signature, "UTF-8") + ")";
        assertTrue(engineTold(verify));
        assertTrue(StoreUtils.currentInv.hasPurchase(orderId));

        ShadowLog.clear();
        // Clearing the log first lets the next assertion see a verify call made by the re-check
        // rather than by the buy; five seconds of main looper time lets its delayed work run.
        StoreUtils.startVerifyUnfinishedOrders();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(engineTold(verify));

        StoreUtils.consumePurchase(orderId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Consumption completes asynchronously, so wait until the inventory has dropped the order
        // before reading the last tracked event.
        waitUntil(() -> !StoreUtils.currentInv.hasPurchase(orderId));
        String event = AppsFlyerLib.trackedEvents().get(AppsFlyerLib.trackedEvents().size() - 1);
        assertTrue(event, event.startsWith("af_purchase ") && event.contains("af_receipt_id=" + orderId)
                && event.contains("af_content_id=" + GEMS_60));
    }

    @Test
    public void withoutStoreOrUnpaidNothingIsBought() {
        // the plain start finds no Play Store
        assertTrue(ShadowLog.getLogsForTag("StoreUtils").stream().anyMatch(
                l -> l.msg.contains("Problem setting up in-app billing") && l.msg.contains("Billing Unavailable")));
        // The first start found no billing service, so the buy must not start a purchase or tell
        // the engine to stop loading.
        StoreUtils.buy(GEMS_60);
        // Anything the buy queued on the GL thread has run once this returns, so the missing call
        // below cannot merely be late.
        drainGlThread();
        assertFalse(engineCalls().contains("StoreUtils.stopLoading()"));

        // the game is left (onDestroy purges the store) and started again in the same process;
        // the stand-in answers an unpaid buy with "canceled"
        StoreUtils.purge();
        startStoreWithStandIn();
        buyAndReturn(GEMS_315);
        assertTrue(engineTold("StoreUtils.stopLoading()"));
        assertTrue(StoreUtils.currentInv.getAllPurchases().isEmpty());
    }
}
