// Stand-in for the Chartboost ad SDK (com.chartboost.sdk.Chartboost), named by the app's
// chartboost_app_id / chartboost_app_signature strings; it is a closed library not available to
// this build, and no ads are shown here. Each call is logged and the last one is remembered so
// tests can check it.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Records ad requests instead of showing ads.
 */
public class Chartboost {
    private static final String TAG = "Chartboost";

    private static volatile boolean started = false;
    private static volatile String lastShown = null;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId: " + appId);
        started = true;
    }

    /**
     * Records "moreApps:" + location.
     */
    public static void showMoreApps(String location) {
        // Unlike Chartboost, which displays ads, this stub only logs and records the request.
        Log.i(TAG, "showMoreApps: " + location);
        lastShown = "moreApps:" + location;
    }

    /**
     * Records "interstitial:" + location.
     */
    public static void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial: " + location);
        lastShown = "interstitial:" + location;
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * The last show call, such as "moreApps:Default", or null if there was none.
     */
    public static String lastShown() {
        return lastShown;
    }
}
