package com.dortaro.moca.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens to GCM token refresh events. This may happen if token has expired or revoked.
 */
public class GcmTokenListener extends InstanceIDListenerService {
	private static final String TAG = "GcmTokenIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID
     * token is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch refreshed token by connecting to
        // the GCM server and forward it to MOCA Cloud Server for processing.
        // See the PushService implementation for more details.
        PushService.requestPushRegistrationAsync(this);
        // Besides the async registration request, an explicit REGISTRATION action is sent to
        // PushService, so PushService receives two requests per refresh.
        Intent intent = new Intent(this, PushService.class);
        intent.setAction(PushConstants.ACTION_GCM_PUSH_REGISTRATION);
        startService(intent);
    }

}
