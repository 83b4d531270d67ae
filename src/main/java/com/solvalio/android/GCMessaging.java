package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * GCM for the SDK: registers the device for the eMMa sender id and keeps its token, and, as the
 * receiver of com.google.android.c2dm.intent.RECEIVE, hands each push of that sender to the SDK,
 * which shows it as a notification.
 */
public class GCMessaging extends BroadcastReceiver {
    private static final String keMMaRegistrationId = "eMMaGCMRegistrationId";
    private static final String keMMaRegistrationSender = "eMMaGCMRegistrationSender";

    /**
     * The token is fetched on a background thread. Only a token that arrives is stored and
     * reported. A failure logs and stores nothing, so getRegistrationId keeps returning what it
     * did before.
     */
    static void register(final Context ctx, final String senderId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return InstanceID.getInstance(ctx).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                } catch (IOException e) {
                    eMMaBaseSDK.Log("GCM registration failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null) {
                    // The token and its sender are saved together, because unregister and
                    // onReceive read the sender back.
                    ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE).edit()
                            .putString(keMMaRegistrationId, token)
                            .putString(keMMaRegistrationSender, senderId).commit();
                    eMMaBaseSDK.Log("GCM registered: " + token);
                    eMMaBaseSDK.onDeviceRegistered(ctx, token);
                }
            }
        }.execute();
    }

    /**
     * The stored token, or "" when the device is not registered.
     */
    static String getRegistrationId(Context ctx) {
        return ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE)
                .getString(keMMaRegistrationId, "");
    }

    /**
     * Tells the server to drop the token, then deletes it.
     */
    static void unregister(Context ctx) {
        // With no stored token, there is no server call and no token deletion.
        if (getRegistrationId(ctx).length() == 0) {
            return;
        }
        // The server is told before the token is deleted.
        eMMaBaseSDK.unregistereMMaPush(ctx);
        String senderId = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE)
                .getString(keMMaRegistrationSender, "");
        // deleteToken runs on the calling thread. The stored values below are removed even when it
        // fails.
        try {
            InstanceID.getInstance(ctx).deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            eMMaBaseSDK.Log("GCM unregistration failed: " + e.getMessage());
        }
        ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE).edit()
                .remove(keMMaRegistrationId).remove(keMMaRegistrationSender).commit();
    }

    /**
     * Takes only the messages of the eMMa sender; the app's other GCM receivers take theirs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String senderId = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE)
                .getString(keMMaRegistrationSender, "");
        // A push is taken only when a sender is stored and equals the push's "from". Before
        // registration, every push is ignored. Missing extras reach the SDK as null strings.
        if (extras != null && senderId.length() > 0 && senderId.equals(extras.getString("from"))) {
            eMMaBaseSDK.onMessageReceived(context, extras.getString("text"), extras.getString("id"),
                    extras.getString("productId"), extras.getString("url"), extras.getString("richPicture"));
        }
    }
}
