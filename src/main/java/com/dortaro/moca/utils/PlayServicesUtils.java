/*
 * Detects Google Play services libraries by checking whether their classes can be loaded.
 */
package com.dortaro.moca.utils;

/**
 * Tells which Google Play services libraries the app ships with.
 */
public class PlayServicesUtils {

    public static boolean isGoogleCloudMessagingDependencyAvailable() {
        // Push messaging needs both the messaging class and the instance id class present.
        return ClassUtils.existsClass("com.google.android.gms.gcm.GoogleCloudMessaging")
                && ClassUtils.existsClass("com.google.android.gms.iid.InstanceID");
    }

    public static boolean isFusedLocationDependencyAvailable() {
        return ClassUtils.existsClass("com.google.android.gms.location.LocationServices");
    }
}
