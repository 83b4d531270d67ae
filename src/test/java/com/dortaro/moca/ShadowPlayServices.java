package com.dortaro.moca;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.dortaro.moca.core.StorageManager;
import com.google.android.gms.common.ConnectionResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's Play Services app, which Robolectric's device lacks: play-services-base's check
 * (held in zze) reports it available. Tests and the launcher that start the app run with
 * {@code @Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
 * instrumentedPackages = "com.google.android.gms.common")}.
 */
@Implements(className = "com.google.android.gms.common.zze")
public class ShadowPlayServices {

    /**
     * This shadow applies only because instrumentedPackages covers com.google.android.gms.common.
     */
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        // The check succeeds whatever the context.
        return ConnectionResult.SUCCESS;
    }

    /**
     * The phone as the app finds it when it starts (Application.onCreate): a new process, with the
     * Play Services app and its GCM permission installed, a BLE radio, and the permissions the
     * manifest asks for granted, as at install for an app that targets API 22.
     */
    @Implements(Application.class)
    public static class Device extends ShadowApplication {

        @RealObject
        private Application app;

        /**
         * This runs in place of Application.onCreate, which is reached from the app's
         * super.onCreate() call.
         */
        @Implementation
        protected void onCreate() throws Exception {
            // a new process: the MOCA SDK's statics that an earlier start in this JVM left go
            if (StorageManager.getInstance() != null) {
                StorageManager.getInstance().stop();
            }
            // Clearing both statics makes the app set up the SDK as in a new process. If either
            // field is renamed, getDeclaredField throws NoSuchFieldException.
            for (Field f : new Field[]{MOCA.class.getDeclaredField("_context"), StorageManager.class.getDeclaredField("TheStorage")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
            // The device has no Play Services app, so one is installed here as a package with a
            // version code.
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            gms.versionCode = 8487000;
            shadowOf(app.getPackageManager()).installPackage(gms);
            // The GCM receive permission is declared as belonging to the Play Services package.
            PermissionInfo receive = new PermissionInfo();
            receive.name = "com.google.android.c2dm.permission.RECEIVE";
            receive.packageName = gms.packageName;
            shadowOf(app.getPackageManager()).addPermissionInfo(receive);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            // Every permission the manifest requests is granted, as at install for an app
            // targeting API 22.
            grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
    }
}
