/*
 * Wraps android.util.Log under the "GrowMobileSDK" tag. Errors are always written, while info and
 * debug messages appear only after setDebugEnabled(true).
 */
package com.minelor.spartanwar.thirdparty.growmobile;

import android.util.Log;

class GrowMobileLog {
	
	private static boolean debugEnabled = false;
	
	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}


	public static void logInfo(String msg) {
		if (debugEnabled) {
			Log.i("GrowMobileSDK", msg);
		}
	}

	public static void logError(String msg) {
		Log.e("GrowMobileSDK", msg);
	}

	public static void logDebug(String msg) {
		if (debugEnabled) {
			Log.d("GrowMobileSDK", msg);
		}
	}
}
