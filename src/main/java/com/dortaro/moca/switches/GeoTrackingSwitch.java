/*
 * Switch that starts and stops location tracking through GeoManager, defaulting to the config's
 * geo-location flag. start() refuses it when Google location services are absent or when no
 * location permission is granted.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.permissions.PermissionManager;

public class GeoTrackingSwitch extends Switch {

    private GeoManager _manager;

    protected GeoTrackingSwitch(GeoManager manager) {
        super("geo-tracking", "com.moca.switch.GEO_TRACKING_ENABLED");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isGeoLocationServiceEnabled();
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
        return _manager.isStarted();
    }

    @Override
    public boolean isAvailable() {
        return GeoManager.isGoogleLocationServicesAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        // Either fine or coarse location is enough.
        return PermissionManager.isPermitted("android.permission.ACCESS_FINE_LOCATION") ||
                PermissionManager.isPermitted("android.permission.ACCESS_COARSE_LOCATION");
    }
}
