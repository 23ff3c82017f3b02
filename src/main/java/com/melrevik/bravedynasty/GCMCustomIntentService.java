/*
 * Handles push callbacks from GCMBaseIntentService. A registration stores its id in a static
 * field. An unregistration calls the server only when the device is marked as registered there. A
 * message becomes a notification built from its extras, and two error ids open dialogs on
 * GameActivity.instance. The static flags are shared by every callback, so setting suppressErrors
 * affects later errors on any instance.
 */
package com.melrevik.bravedynasty;

import android.content.Context;
import android.content.Intent;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.google.android.gcm.GCMBaseIntentService;
import com.minelor.spartanwar.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.google.gcm.GCMServerUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

/**
 * Push callbacks: a message becomes a notification; only two error ids show a dialog.
 */
public class GCMCustomIntentService extends GCMBaseIntentService {
	public static boolean isLoggingEnabled = false;

	/*
	 * When set, onError only logs the error and shows no dialog.
	 */
	public static boolean suppressErrors = false;

	private static String registrationId = "";

	@Override
	protected void onRegistered(Context context, String regId) {
		DebugUtil.LogInfo("GCMCustomIntentService","Device registered: regId = " + regId);
		// Stores the id through the static setter, so the latest registration replaces any earlier
		// value.
		setRegistrationId(regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		DebugUtil.LogInfo("GCMCustomIntentService","onUnregistered: Device unregistered");
		// The server unregister call runs only when GCMRegistrar.isRegisteredOnServer returns true. Otherwise the
		// callback is logged and ignored.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMServerUtils.unregister(context, regId);
		} else {
			DebugUtil.LogInfo("GCMCustomIntentService","Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		DebugUtil.LogDebug("GCMCustomIntentService","onMessage");
		DebugUtil.LogDebug("GCMCustomIntentService",intent.getExtras().toString());
		// Reads the "message" and "url" string extras; a missing extra arrives here as null, since
		// getStringExtra returns null for absent keys.
		NotificationUtils.generateNotification(context, intent.getStringExtra("message"), intent.getStringExtra("url"));
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		DebugUtil.LogInfo("GCMCustomIntentService","Received deleted messages notification, deleted count: " + total);
	}

	@Override
	public void onError(Context context, String errorId) {
		DebugUtil.LogErr("GCMCustomIntentService","Received error: " + errorId);
		if (suppressErrors)
			return;

		// Error ids other than these two are only logged above; equals is called on the literal,
		// so a null errorId falls through both branches without throwing.
		if ("ACCOUNT_MISSING".equals(errorId)) {
			// The dialog call is posted as a Runnable through GameActivity.handler instead of
			// running inside this callback.
			GameActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					GameActivity.instance.showDialog(8);
				}
			});
		} else if ("AUTHENTICATION_FAILED".equals(errorId)) {
			// This branch queues its dialog with runOnUiThread, which runs it on the activity's
			// main thread.
			GameActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameActivity.instance.showDialog(9);
				}
			});
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		DebugUtil.LogInfo("GCMCustomIntentService","Received recoverable error: " + errorId);
		// Logs the error, then returns the base class's decision unchanged.
		return super.onRecoverableError(context, errorId);
	}

	public static void setRegistrationId(String registrationId) {
		GCMCustomIntentService.registrationId = registrationId;
	}
}
