// Stand-in for play-services-gcm's GcmReceiver: hands a GCM broadcast to the app's service that
// declares its action, holding a wake lock until that service is done.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        if (context.getPackageManager().resolveService(service, 0) != null) {
            startWakefulService(context, service);
        }
    }
}
