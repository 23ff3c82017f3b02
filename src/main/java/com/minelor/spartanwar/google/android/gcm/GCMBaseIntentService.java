/*
 * Runs on the IntentService worker thread, one intent at a time. A registration intent stores or
 * clears the id through GCMRegistrar and then calls onRegistered or onUnregistered. A
 * SERVICE_NOT_AVAILABLE error schedules a retry unless onRecoverableError returns false, and any
 * other error goes to onError. Received messages go to onMessage, except deleted-message notices,
 * whose count goes to onDeletedMessages.
 */
package com.minelor.spartanwar.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.minelor.spartanwar.utils.system.DebugUtil;

/**
 * Takes the GCM host's intents (registration results and messages) that GCMBroadcastReceiver
 * hands on, and dispatches them to the callbacks a subclass overrides.
 */
public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public GCMBaseIntentService() {
        // The tag also names the IntentService worker thread.
        super(TAG);
    }

    protected abstract void onRegistered(Context context, String regId);

    protected abstract void onUnregistered(Context context, String regId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Returns whether the registration should be retried later.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        // With this default, every SERVICE_NOT_AVAILABLE leads to a back-off retry.
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application context is passed on because an IntentService stops itself once its
        // queue is empty.
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(action)) {
            // A missing or non-numeric total_deleted makes parseInt throw; the notice is logged
            // and dropped.
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                try {
                    onDeletedMessages(context, Integer.parseInt(total));
                } catch (NumberFormatException e) {
                    DebugUtil.LogErr(TAG, "Received invalid total_deleted: " + total);
                }
            } else {
                onMessage(context, intent);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        // The new id is stored before the callback runs; storing it also clears the retry
        // back-off.
        if (regId != null) {
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (intent.getStringExtra("unregistered") != null) {
            // The old id is read before it is overwritten with the empty string, so onUnregistered
            // still receives it.
            String oldRegId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, oldRegId);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            if (onRecoverableError(context, error)) {
                GCMRegistrar.retryLater(context);
            }
        } else if (error != null) {
            onError(context, error);
        }
    }
}
