// Stand-in for the BLE beacon library's Beacon (repackaged under com.dortaro.moca.drivers.alt): one
// advertisement heard by the radio, with its identifiers, estimated distance and signal strength.
package com.dortaro.moca.drivers.alt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Beacon {

    /** Signal strength at 1 m of a typical iBeacon. */
    private static final int TX_POWER_AT_1M = -59;

    private final List<Identifier> mIdentifiers;
    private final double mDistance;

    Beacon(Identifier uuid, Identifier major, Identifier minor, double distance) {
        mIdentifiers = Collections.unmodifiableList(Arrays.asList(uuid, major, minor));
        mDistance = distance;
    }

    public List<Identifier> getIdentifiers() {
        return mIdentifiers;
    }

    /** Meters; negative when unknown. */
    public double getDistance() {
        return mDistance;
    }

    /** Log-distance path loss from the distance. */
    public int getRssi() {
        // Derived here, not measured as in the library. For example, 2 m gives round(-59 - 6.02) =
        // -65.
        return mDistance > 0 ? (int) Math.round(TX_POWER_AT_1M - 20 * Math.log10(mDistance)) : TX_POWER_AT_1M;
    }
}
