package com.dortaro.moca;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

import com.google.android.gms.common.ConnectionResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's Play Services app, which Robolectric's device lacks: play-services-base's check
 * (held in zze) reports it available, and installOn puts its package and GCM permission on the
 * device. Tests using it add instrumentedPackages = "com.google.android.gms.common".
 */
@Implements(className = "com.google.android.gms.common.zze")
public class ShadowPlayServices {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    static void installOn(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 8487000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        PermissionInfo receive = new PermissionInfo();
        receive.name = "com.google.android.c2dm.permission.RECEIVE";
        receive.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).addPermissionInfo(receive);
    }
}
