/*
 * Decides whether fused location can be used by checking, in order, that the fused dependency is
 * packaged, that Play services reports SUCCESS, and that the installed Play services package meets
 * a minimum versionCode. Each failed check logs its reason and leaves the result false.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.PlayServicesUtils;

public class GpssHelper {
    public static boolean isFusedLocationAvailable(Context context){
        boolean available = false;

        // Check if the fused dependency was packaged into this app
        if(!PlayServicesUtils.isFusedLocationDependencyAvailable()){
            MLog.w("Google Play services for Fused Location is unavailable.");
        }
        else{
            try{
                // An IllegalStateException from this call is caught below and logged as a
                // registration failure rather than thrown.
                int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if(playServicesStatus != ConnectionResult.SUCCESS){
                    MLog.w("Google Play services is currently unavailable.");
                }
                else{
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
                        // Compares versionCode with a fixed minimum; below it, the versionName
                        // found is logged.
                        if(pi.versionCode >= 6500000){
                            available = true;
                        }
                        else{
                            MLog.e("Google Play services version is too old. GPSS 6.5+ is required for location (found " + pi.versionName + ")");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        MLog.e("GPSS not available. Package not found", e);
                    }
                }
            }
            catch(IllegalStateException e){
                MLog.e("Unable to register with GPSS:  " + e.getMessage());
            }
        }

        return available;
    }
}
