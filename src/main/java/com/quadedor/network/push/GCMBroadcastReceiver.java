package com.quadedor.network.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.quadedor.R;

/**
 * Receives GCM messages and hands those from the app's own sender (R.string.app_google_gcm_project)
 * to {@link GCMIntentService}, keeping the device awake until the service calls
 * completeWakefulIntent. The SDKs' pushes come from their own senders to their own receivers.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared first, so a message with no "from" extra is simply dropped.
        if (!context.getString(R.string.app_google_gcm_project).equals(intent.getStringExtra("from"))) {
            return;
        }
        ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // The intent is made explicit so only this package's service receives it.
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
