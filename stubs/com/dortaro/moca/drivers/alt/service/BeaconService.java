// Stand-in for the BLE beacon library's scanning service (repackaged under com.dortaro.moca.drivers.alt):
// the stand-in radio scans in BeaconManager, so the service does nothing when stopped.
package com.dortaro.moca.drivers.alt.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BeaconService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder here. The library's service returns a messenger binder.
        return null;
    }
}
