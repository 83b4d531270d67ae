// Stand-in for the BLE beacon library's RegionBootstrap (repackaged under com.dortaro.moca.drivers.alt):
// background monitoring started at boot; the stand-in radio has no boot start, so closing has nothing to end.
package com.dortaro.moca.drivers.alt.startup;

public class RegionBootstrap {
    public void close() {
    }
}
