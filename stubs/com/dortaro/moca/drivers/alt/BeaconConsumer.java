// Stand-in for the BLE beacon library's BeaconConsumer (repackaged under com.dortaro.moca.drivers.alt).
package com.dortaro.moca.drivers.alt;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
