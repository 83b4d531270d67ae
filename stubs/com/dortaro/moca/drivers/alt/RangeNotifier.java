// Stand-in for the BLE beacon library's RangeNotifier (repackaged under com.dortaro.moca.drivers.alt).
package com.dortaro.moca.drivers.alt;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
