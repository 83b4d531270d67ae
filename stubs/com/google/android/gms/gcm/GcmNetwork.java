// Stand-in for the GCM connection server and the device's GCM link: a run or test sends a message
// to a registered token; the device broadcasts it to the app's GCM receivers as
// com.google.android.c2dm.intent.RECEIVE, "from" set to the sender the token was issued for.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

public class GcmNetwork {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Returns false, sending nothing, when the token is not registered on this device. */
    public static boolean send(Context context, String token, Bundle data) {
        String sender = InstanceID.getInstance(context).senderOf(token);
        if (sender == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        intent.putExtras(data);
        intent.putExtra("from", sender);
        context.sendBroadcast(intent);
        return true;
    }
}
