/*
 * Routes the SDK's broadcasts: sync, upload and power-connected intents go to the sync service
 * under a wake lock. Location results and geofence transitions go to the geo manager. Everything
 * is dropped until the SDK is initialized, and any exception is logged instead of escaping
 * onReceive.
 */
package com.dortaro.moca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.utils.MLog;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

/**
 * Receives the SDK's alarms, fused location updates, geofence transitions and power-connected
 * broadcasts, and hands them to the sync service or the geo manager.
 */
public class MOCACoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Before initialization there are no managers to hand the broadcast to, so it is
            // dropped.
            if (!MOCA.initialized()) {
                return;
            }
            String action = intent.getAction();
            if ("com.dortaro.moca.ACTION_SYNC".equals(action)
                    || "com.dortaro.moca.ACTION_UPLOAD".equals(action)
                    || Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // The service gets a new intent that carries only the action; extras from the
                // received intent are not passed on.
                SyncService.startServiceWithWakeLock(context, new Intent(action));
                return;
            }
            GeoManager geo = MOCA.shared().getGeoManager();
            if (geo == null) {
                return;
            }
            // A LOCATION broadcast without a location result falls through both branches without
            // logging; only the last location of the result is used.
            if ("com.dortaro.moca.LOCATION".equals(action) && LocationResult.hasResult(intent)) {
                Location location = LocationResult.extractResult(intent).getLastLocation();
                if (location != null) {
                    geo.updateLocation(location);
                }
            } else if ("com.dortaro.moca.GEOFENCE".equals(action)) {
                geo.handleGeofencingEvent(GeofencingEvent.fromIntent(intent));
            } else {
                MLog.w("MOCACoreReceiver: Ignore unknown message " + action);
            }
        } catch (Exception ex) {
            // Catching everything keeps a failing broadcast from crashing the app's process.
            MLog.e("MOCACoreReceiver: OnReceive failed. Recover and continue.", ex);
        }
    }
}
