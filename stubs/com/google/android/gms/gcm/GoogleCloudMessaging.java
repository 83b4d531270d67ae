// Stand-in for play-services-gcm's com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm
// is not served; GCM is a Google service): reads the type of a received message, and registers
// with sender ids for their Instance ID token (the one GcmNetwork delivers to), which unregister
// deletes.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String INSTANCE_ID_SCOPE = "GCM";

    /** Where the senders of the last registration are kept, for unregister. */
    private static final String PREFS = "com.google.android.gms.gcm.stand-in";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The extra "message_type" of a received intent; plain messages carry none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs on any thread here. The library's register throws IOException on the main thread.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = TextUtils.join(",", senderIds);
        String token = InstanceID.getInstance(context).getToken(senders, INSTANCE_ID_SCOPE, null);
        prefs().edit().putString("senders", senders).commit();
        return token;
    }

    public void unregister() throws IOException {
        String senders = prefs().getString("senders", null);
        if (senders != null) {
            InstanceID.getInstance(context).deleteToken(senders, INSTANCE_ID_SCOPE);
            prefs().edit().remove("senders").commit();
        }
    }
}
