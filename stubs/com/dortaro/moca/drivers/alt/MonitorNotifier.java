// Stand-in for the BLE beacon library's MonitorNotifier (repackaged under com.dortaro.moca.drivers.alt).
package com.dortaro.moca.drivers.alt;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
