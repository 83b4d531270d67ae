/*
 * Reads the app's manifest meta-data once, when the object is built, and answers every setting
 * from that bundle. String settings come back as the value's text, or null when absent. The
 * *_ENABLED switches parse the value as a boolean and default to true, so a switch that is left
 * out counts as on.
 */
package com.dortaro.moca;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dortaro.moca.utils.MLog;

/**
 * SDK configuration, read from the &lt;meta-data&gt; entries of the app's manifest
 * (moca.APP_KEY, moca.GCM_SENDER_ID, moca.*_ENABLED switches, moca.CUSTOM_* properties).
 */
public class MOCAConfig {

    private final Bundle _meta;

    public MOCAConfig(Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            meta = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("Cannot read MOCA configuration from the manifest", e);
        }
        // When the package lookup fails or the app declares no meta-data, an empty bundle is used,
        // so the getters return null or their defaults instead of failing.
        _meta = meta != null ? meta : new Bundle();
    }

    public String getAppKey() {
        return getCustomProperty("moca.APP_KEY");
    }

    public String getAppSecret() {
        return getCustomProperty("moca.APP_SECRET");
    }

    public String getGcmSender() {
        return getCustomProperty("moca.GCM_SENDER_ID");
    }

    public String getCustomProperty(String key) {
        // Values that are not strings, such as numbers, come back through toString().
        Object value = _meta.get(key);
        return value != null ? value.toString() : null;
    }

    public boolean getCustomBoolProperty(String key, boolean defValue) {
        Object value = _meta.get(key);
        // parseBoolean gives true only for "true", in any letter case. A present value such as
        // "yes" or "1" therefore yields false, and only an absent key yields defValue.
        return value != null ? Boolean.parseBoolean(value.toString()) : defValue;
    }

    public boolean isMocaDriverEnabled() {
        return getCustomBoolProperty("moca.MOCA_DRIVER_ENABLED", true);
    }

    public boolean isPushVibrateEnabled() {
        return getCustomBoolProperty("moca.PUSH_VIBRATE_ENABLED", true);
    }

    public boolean isPushSoundEnabled() {
        return getCustomBoolProperty("moca.PUSH_SOUND_ENABLED", true);
    }

    public boolean isEventTrackingServiceEnabled() {
        return getCustomBoolProperty("moca.EVENT_TRACKING_ENABLED", true);
    }

    public boolean isGeoLocationServiceEnabled() {
        return getCustomBoolProperty("moca.GEOLOCATION_SERVICE_ENABLED", true);
    }

    public boolean isProximityServiceEnabled() {
        return getCustomBoolProperty("moca.PROXIMITY_SERVICE_ENABLED", true);
    }

    public boolean isAutomaticPushSetupEnabled() {
        return getCustomBoolProperty("moca.AUTOMATIC_PUSH_SETUP_ENABLED", true);
    }
}
