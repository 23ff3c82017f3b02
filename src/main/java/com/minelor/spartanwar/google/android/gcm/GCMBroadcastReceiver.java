/*
 * Points each incoming intent, keeping its action and extras, at GCMCustomIntentService by setting
 * its class, then starts that service.
 */
package com.minelor.spartanwar.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrevik.bravedynasty.GCMCustomIntentService;

/**
 * Hands the GCM host's REGISTRATION and RECEIVE broadcasts to GCMCustomIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClassName(context, GCMCustomIntentService.class.getName());
        context.startService(intent);
    }
}
