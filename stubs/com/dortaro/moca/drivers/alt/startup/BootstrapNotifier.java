// Stand-in for the BLE beacon library's BootstrapNotifier (repackaged under com.dortaro.moca.drivers.alt).
package com.dortaro.moca.drivers.alt.startup;

import android.content.Context;

import com.dortaro.moca.drivers.alt.MonitorNotifier;

public interface BootstrapNotifier extends MonitorNotifier {
    Context getApplicationContext();
}
