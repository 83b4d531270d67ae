package com.dortaro.moca.push;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.ManifestUtils;
import com.dortaro.moca.utils.PlayServicesUtils;

public class GcmHelper {

    /**
     * Checks that GCM services are available
     * - Ensures the GCM dependency is present and Google Play Services are available
     * - Checks that the GCM receive permission is known to the package manager
     * - Checks that MOCA is initialized and the GCM sender is set
     * - Checks that the installed Google Play Services version is 7.5 or newer
     * If we can't ensure reception of a GCM ID, the measure is unavailable.
     *
     * @param context The current application context.
     * @return True if we can reliably obtain a GCM ID, else false.
     */
    public static boolean isGCMAvailable(Context context) {
        // The checks run cheapest-first and the first failure returns false, so at most one error
        // is logged per call.
        if (!PlayServicesUtils.isGoogleCloudMessagingDependencyAvailable()) {
            MLog.e("Google Play services for GCM is unavailable.");
            return false;
        }

        try {
            // isGooglePlayServicesAvailable can throw IllegalStateException, which is caught below
            // and treated as unavailable.
            int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (playServicesStatus != ConnectionResult.SUCCESS) {
                MLog.e("Google Play services is currently unavailable.");
                return false;
            }
        } catch (IllegalStateException e) {
            MLog.e("Unable to register with GCM:  " + e.getMessage());
            return false;
        }

        // The cast assumes the application context is an Application instance.
        if (!ManifestUtils.isPermissionKnown((Application)context.getApplicationContext(), "com.google.android.c2dm.permission.RECEIVE")) {
            MLog.e("com.google.android.c2dm.permission.RECEIVE is unknown to PackageManager. Note that an AVD emulator may not support GCM.");
            MLog.e("If you're running in an emulator, you need to install the appropriate image through the Android SDK and AVM manager. See http://developer.android.com/guide/google/gcm/ for further details.");
            return false;
        }

        // MOCA must be initialized before getConfig is read; the short-circuit guards that call.
        if (!MOCA.initialized() || MOCA.getConfig().getGcmSender() == null) {
            MLog.e("The GCM sender ID is not set. Unable to register. Check moca.GCM_SENDER_ID meta data in your AndroidManifest.xml file.");
            return false;
        }

        try {
            PackageManager pm = context.getPackageManager();
            // Flag 0 asks for basic package info only, which is enough to read versionCode.
            PackageInfo gmsPackage = pm.getPackageInfo("com.google.android.gms", 0);
            // Compares the raw versionCode; 7500000 is the threshold the log message reports as
            // version 7.5.
            if (gmsPackage.versionCode < 7500000) { //TODO: make constant for lowest compatible version
                MLog.e("Google Play services GCM version is too old. GCM 7.5+ is required (found " + gmsPackage.versionName + ")");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("GCM not available. Package com.google.android.gms not found", e);
            return false;
        }

        return true;
    }

}
