/*
 * Keeps all GCM state in one private preferences file: the sender, the registration id, an
 * on-server flag and a retry back-off. register saves the sender and sends the REGISTER request to
 * the Google services package. The answer comes back as a broadcast that GCMBaseIntentService
 * handles; it stores the id or calls retryLater. retryLater waits the stored back-off, doubles it
 * for the next time and registers again. setRegistrationId removes the back-off, so the next
 * failure starts again at 3 seconds.
 */
package com.minelor.spartanwar.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.minelor.spartanwar.utils.system.DebugUtil;

/**
 * Asks the GCM host for a registration and keeps its state (registration id, sender, whether the
 * game server knows the device) in preferences.
 */
public class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_SENDER_ID = "senderId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_BACKOFF = "backoff";
    /**
     * First retry delay; each retry doubles it, giving 3000, 6000, 12000 ms and so on until an id
     * is stored.
     */
    private static final int DEFAULT_BACKOFF_MS = 3000;

    public static void register(Context context, String senderId) {
        // commit writes synchronously, so the sender is saved before the request goes out and
        // retryLater can read it back.
        getPreferences(context).edit().putString(PROPERTY_SENDER_ID, senderId).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        // The PendingIntent identifies the calling app to the GCM host.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        DebugUtil.LogInfo(TAG, "Registering app with sender " + senderId);
        context.startService(intent);
    }

    /**
     * Registers again with the last sender after a back-off that doubles on each retry.
     */
    static void retryLater(final Context context) {
        SharedPreferences prefs = getPreferences(context);
        // This call waits the stored value and saves its double for the next one: with the default
        // it waits 3000 ms and saves 6000.
        int backoff = prefs.getInt(PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS);
        prefs.edit().putInt(PROPERTY_BACKOFF, backoff * 2).commit();
        final String senderId = prefs.getString(PROPERTY_SENDER_ID, "");
        DebugUtil.LogInfo(TAG, "Retrying registration in " + backoff + " ms");
        // Posted to the main looper, which keeps running after the IntentService that called this
        // has stopped.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                register(context, senderId);
            }
        }, backoff);
    }

    public static String getRegistrationId(Context context) {
        // Returns the empty string when no id is stored and after unregistering.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        // Removing the back-off here resets the retry delay to its default.
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).remove(PROPERTY_BACKOFF).commit();
    }

    /**
     * Whether the game server has been told about this device's registration.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
