package com.dortaro.moca.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;
import com.dortaro.moca.utils.MLog;

/**
 * Receives messages from Google Cloud Messaging and handles it appropriately.
 * Received push messages are forwarded to the <code>PushService</code>
 * which does all the processing.
 */
public class GcmPushReceiver extends GcmReceiver {
    /**
     * Handles received push message arrives.
     *
     * @param context Android context.
     * @param intent Arriving push intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        MLog.d("GCMPushReceiver - Received intent: " + intent.getAction());

        // Only GCM receive intents are rerouted to PushService; every other action keeps the
        // GcmReceiver behaviour.
        if (PushConstants.ACTION_GCM_PUSH_RECEIVE.equals(intent.getAction())) {
            // putExtras(Bundle) copies the incoming extras into the service intent.
            Intent pushIntent = new Intent(context, PushService.class)
                    .setAction(intent.getAction())
                    .putExtras(intent.getExtras());
            // startWakefulService holds a wake lock until the service releases it, so the device
            // cannot sleep mid-processing.
            startWakefulService(context, pushIntent);
        } else {
            super.onReceive(context, intent);
        }

    }
}
