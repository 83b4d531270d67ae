/*
 * Static getters for app, device, locale and network facts, each read afresh through the SDK's
 * application context with no caching. Some values are fixed words such as "Android" or "gcm", and
 * the status methods reduce their checks to "enabled" or "disabled".
 */
package com.dortaro.moca.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dortaro.moca.MOCA;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the app, the device and its network, read through the SDK's application context.
 */
public class SystemInfo {

    private static Context ctx() {
        return MOCA.getApplicationContext();
    }

    public static long getLocalTimestampNow() {
        long now = System.currentTimeMillis();
        // Shifts UTC epoch milliseconds by the zone offset in force at that moment, daylight
        // saving time included; at UTC+2 it adds 7,200,000.
        return now + TimeZone.getDefault().getOffset(now);
    }

    public static String getAppName() {
        // loadLabel returns a CharSequence; valueOf turns it into a String.
        return String.valueOf(ctx().getApplicationInfo().loadLabel(ctx().getPackageManager()));
    }

    public static String getAppVersion() {
        try {
            return ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager cannot find this app.
            return null;
        }
    }

    public static String getAppBundleId() {
        return ctx().getPackageName();
    }

    public static String getAppVendorId() {
        // ANDROID_ID from the secure settings; getDeviceId returns the same value.
        return Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPushProvider() {
        return "gcm";
    }

    public static String getDeviceId() {
        return getAppVendorId();
    }

    public static String getDeviceType() {
        int size = ctx().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes rise from small through normal to large and xlarge, so large and xlarge
        // screens count as tablets and all others, undefined included, as phones.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getScreenWidth() {
        // Pixels of the current display metrics, which change with screen orientation.
        return ctx().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return ctx().getResources().getDisplayMetrics().heightPixels;
    }

    public static double getScreenScale() {
        // Density factor; for example, 2.0 on a 320 dpi screen.
        return ctx().getResources().getDisplayMetrics().density;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocalTimeZoneAbbreviation() {
        // Passing false asks for the standard-time name, even during daylight saving time.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getCarrierName() {
        // SIM values describe the card's operator, while the network values below describe the one
        // currently in use; the two differ when roaming.
        return telephony().getSimOperatorName();
    }

    public static String getCarrierCountry() {
        return telephony().getSimCountryIso();
    }

    public static String getCurrentNetworkName() {
        return telephony().getNetworkOperatorName();
    }

    public static String getCurrentNetworkCountry() {
        return telephony().getNetworkCountryIso();
    }

    public static String getCurrentWifiName() {
        try {
            WifiInfo info = ((WifiManager) ctx().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Android reports UTF-8 names wrapped in double quotes; any exception, such as a
            // missing permission, yields null.
            return info != null ? info.getSSID() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCurrentConnectivity() {
        NetworkInfo ni = ((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return "none";
        }
        // Any connected type other than wifi, ethernet included, is reported as "mobile".
        return ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getLocationStatus() {
        return MOCA.hasLocationPermissions() ? getLocationStatusEnabled() : "disabled";
    }

    public static String getLocationStatusEnabled() {
        return "enabled";
    }

    public static String getPushStatus() {
        // "enabled" needs the messaging classes to be loadable and a sender set in the SDK
        // configuration.
        return PlayServicesUtils.isGoogleCloudMessagingDependencyAvailable()
                && MOCA.getConfig().getGcmSender() != null ? "enabled" : "disabled";
    }
}
