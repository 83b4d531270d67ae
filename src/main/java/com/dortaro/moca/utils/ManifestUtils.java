package com.dortaro.moca.utils;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Checks on what the app's manifest and the system declare.
 */
public class ManifestUtils {

    public static boolean isPermissionKnown(Application app, String permission) {
        try {
            // Only checks that the system knows the permission, not that the app requests or holds
            // it.
            app.getPackageManager().getPermissionInfo(permission, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
