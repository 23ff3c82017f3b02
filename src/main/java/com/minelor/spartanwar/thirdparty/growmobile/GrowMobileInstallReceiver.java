/*
 * Reads the Play Store install referrer broadcast and pulls out a click id plus any key ending in
 * "_req_id". It stores them in shared preferences, which GrowMobileTracker reads when it builds an
 * "open" request. Any failure, such as a missing action or extras, is caught and logged instead of
 * thrown.
 */
package com.minelor.spartanwar.thirdparty.growmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import java.net.URLDecoder;

public class GrowMobileInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			String action = intent.getAction();
			if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
				return;
			}
			Bundle bundle = intent.getExtras();
			String referrer = bundle.getString("referrer");
			if (referrer != null && !referrer.equals("")) {
				if (referrer.contains("click_id") || referrer.contains("_req_id")) {
					String decoded_referrer = URLDecoder.decode(referrer, "UTF-8");
					String click_id = null;
					String partner_req_id = null;
					// For example, a decoded "click_id=abc&foo_req_id=42" yields click id "abc"
					// and partner id "foo_req_id:42". A pair without exactly one '=' is skipped,
					// and a later duplicate key overwrites an earlier one.
					String[] pairs = decoded_referrer.split("&");
					for (String item : pairs) {
						String[] keyValue = item.split("=");
						if (keyValue.length == 2) {
							if (keyValue[0].equals("click_id")) {
								click_id = keyValue[1];
							} else if (keyValue[0].endsWith("_req_id")) {
								partner_req_id = String.format("%s:%s", keyValue[0], keyValue[1]);
							}
						}
					}
					if (click_id != null || partner_req_id != null) {
						saveReferrer(context, click_id, partner_req_id);
					}
				}
			}
		} catch (Exception exception) {
			GrowMobileLog.logError("Error in install receiver: " + exception.toString());
		}
	}

	private void saveReferrer(Context context, String click_id, String partner_req_id) {
		SharedPreferences sp = context.getSharedPreferences("grow_mobile_install_receiver", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Only non-null values are written, so a value saved by an earlier broadcast stays when a
		// new referrer lacks it.
		if (click_id != null) {
			editor.putString("click_id", click_id);
		}
		if (partner_req_id != null) {
			editor.putString("partner_req_id", partner_req_id);
		}
		editor.commit();
	}

}
