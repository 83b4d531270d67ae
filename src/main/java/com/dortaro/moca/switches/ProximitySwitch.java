/*
 * Switch that starts and stops proximity detection through ProximityManager, defaulting to the
 * config's proximity flag; ProximityManager decides whether the device supports it.
 */
package com.dortaro.moca.switches;

import android.os.Build;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.proximity.ProximityManager;

public class ProximitySwitch extends Switch {

    private ProximityManager _manager;

    protected ProximitySwitch(ProximityManager manager) {
        super("proximity", "com.moca.switch.PROXIMITY_ENABLED");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isProximityServiceEnabled();
    }

    @Override
    protected void startService() {
        _manager.start();
    }

    @Override
    protected void stopService() {
        _manager.stop();
    }

    @Override
    public boolean isRunning() {
        return _manager.isRunning();
    }

    @Override
    public boolean isAvailable() {
        return ProximityManager.isProximityAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        // Both Bluetooth permissions are checked in one call.
        String[] blePerm = new String[]{
                "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN"};
        boolean bluetoothPermission = PermissionManager.isPermitted(blePerm);
        boolean locationPermission = true;
        // From Android 6.0 Bluetooth scanning also needs a location permission, fine or coarse. On
        // older versions locationPermission stays true and only the Bluetooth check counts, so API
        // 22 with Bluetooth granted and no location permission gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean coarsePerm = PermissionManager.isPermitted("android.permission.ACCESS_COARSE_LOCATION");
            boolean fineLocationPem = PermissionManager.isPermitted("android.permission.ACCESS_FINE_LOCATION");
            locationPermission = coarsePerm || fineLocationPem;
        }
        return bluetoothPermission && locationPermission;
    }
}
