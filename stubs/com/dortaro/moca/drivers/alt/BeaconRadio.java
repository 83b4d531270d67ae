// Stand-in for the device's Bluetooth radio, which the BLE beacon library listens to: a run or test
// places beacons in range (UUID, major, minor, distance) and BeaconManager's scans hear them.
package com.dortaro.moca.drivers.alt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeaconRadio {

    private static final Map<String, Beacon> sInRange = new LinkedHashMap<String, Beacon>();

    /** Places a beacon in range, or moves it to the given distance (meters; negative = unknown). */
    public static synchronized void placeBeacon(String uuid, int major, int minor, double distance) {
        Beacon b = new Beacon(Identifier.parse(uuid), Identifier.fromInt(major), Identifier.fromInt(minor), distance);
        sInRange.put(key(b), b);
    }

    public static synchronized void removeBeacon(String uuid, int major, int minor) {
        sInRange.remove(key(new Beacon(Identifier.parse(uuid), Identifier.fromInt(major), Identifier.fromInt(minor), -1)));
    }

    public static synchronized void clear() {
        sInRange.clear();
    }

    static synchronized Collection<Beacon> heard() {
        return new ArrayList<Beacon>(sInRange.values());
    }

    private static String key(Beacon b) {
        return b.getIdentifiers().toString();
    }
}
