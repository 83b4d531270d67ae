// Stand-in for play-services-gcm's GoogleCloudMessaging: the scope of GCM Instance ID tokens.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
