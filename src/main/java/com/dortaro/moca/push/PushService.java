/*
 * Handles push intents on the IntentService worker thread, routing each one by its action to the
 * shared PushManager. The four actions are an incoming GCM message, a dismissed notification, a
 * clicked notification, and a registration request that refreshes the token. onHandleIntent drops
 * intents while MOCA is uninitialized and logs any exception instead of rethrowing it. Its finally
 * block then hands every non-null intent to completeWakefulIntent. requestPushRegistrationAsync
 * starts this service with the registration action, so refreshToken runs off the caller's thread.
 */
package com.dortaro.moca.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * Push service which receives push notifications via GCM and processes them.
 * <p/>
 * The service handles incoming GCM messages, notification clicks and dismissals,
 * and push token registration requests.
 */
public class PushService extends IntentService implements PushConstants {

    public PushService() {
        super("PushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Intents that arrive before MOCA is initialized are logged and discarded, not queued,
            // because MOCA.shared() is not used until initialization is done.
            if (!MOCA.initialized()) {
                MLog.w("MOCA is not initialized. Ignore push intent.");
            } else {
                if (intent != null) {
                    handleIntent(intent);
                }
            }
        } catch (Exception e) {
            MLog.e("PushService handle intent failed", e);
        } finally {
            if (intent != null) {
                // This runs in finally so that the wake lock taken by a WakefulBroadcastReceiver
                // is released even when the intent is ignored or handling throws. For intents
                // started without one, such as those from requestPushRegistrationAsync, the call
                // finds no wake lock to release.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    protected void handleIntent(Intent intent) throws Exception {
        MLog.v("Push service will handle intent: %s", intent);

        final PushManager pushManager = MOCA.shared().getPushManager();
        final Bundle intentData = intent.getExtras();

        // A null action makes the String switch throw NullPointerException, which onHandleIntent
        // catches and logs.
        switch (intent.getAction()) {
            case "com.google.android.c2dm.intent.RECEIVE":
                pushManager.handleGcmMessage(intentData);
                break;

            case "com.moca.push.ACTION_PUSH_DISMISSED":
                pushManager.handleMessageDismissed(intentData);
                break;

            case "com.moca.push.ACTION_PUSH_RECEIVE":
                pushManager.handleMessageClicked(intentData);
                break;

            case "com.google.android.c2dm.intent.REGISTRATION":
                pushManager.refreshToken();
                break;

            default:
                MLog.w("Unsupported push action " + intent.getAction() + ". Ignore and continue.");
        }
    }

    /**
     * Request GCM push registration asynchronously.
     *
     * @param context the context used to start this service.
     */
    public static void requestPushRegistrationAsync(final Context context) {
        final Intent pushIntent = new Intent(context, PushService.class);
        // This action matches the REGISTRATION case in handleIntent, so the started service calls
        // refreshToken.
        pushIntent.setAction("com.google.android.c2dm.intent.REGISTRATION");
        context.startService(pushIntent);
    }
}
