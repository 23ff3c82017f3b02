// Stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib), which is a closed
// third-party library not available to this build. Only the call StoreUtils makes is provided;
// it logs the event and remembers it locally instead of reporting it anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records in-app events in memory instead of sending them.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final int MAX_EVENTS = 20;

    private static final List<String> events = new ArrayList<String>();

    /**
     * Logs the event and keeps "name values" (for example "af_purchase {af_content_id=gold}")
     * in a list of the last MAX_EVENTS events.
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Unlike AppsFlyer, which sends events to its servers, this only logs them.
        String entry = eventName + " " + eventValues;
        Log.i(TAG, "trackEvent: " + entry);
        synchronized (events) {
            if (events.size() >= MAX_EVENTS) {
                events.remove(0);
            }
            events.add(entry);
        }
    }

    /**
     * The recorded events, oldest first, as a copy.
     */
    public static List<String> trackedEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }
}
