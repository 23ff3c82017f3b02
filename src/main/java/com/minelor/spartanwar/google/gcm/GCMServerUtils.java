/*
 * Sends the device's registration id to the game server's unregister endpoint as a form-encoded
 * POST. It then clears the local registered-on-server flag on every path: with no server property,
 * after a failed request, or after any reply.
 */
package com.minelor.spartanwar.google.gcm;

import android.content.Context;

import com.minelor.spartanwar.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the game server that a device has left GCM. The server's address is a setting: the
 * system property "gcm.server.url".
 */
public class GCMServerUtils {
    private static final String TAG = "GCMServerUtils";

    public static void unregister(Context context, String regId) {
        String serverUrl = System.getProperty("gcm.server.url");
        // Without the property no request is made, but the flag is still cleared below.
        if (serverUrl != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/unregister").openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(("regId=" + NetUtils.urlEncode(regId)).getBytes("UTF-8"));
                out.close();
                // Reading the response code completes the exchange. Only the status is logged; the
                // body is never read.
                DebugUtil.LogInfo(TAG, "Unregister answered " + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                DebugUtil.LogException(TAG, e);
            }
        }
        // Runs whether or not the request succeeded.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}
