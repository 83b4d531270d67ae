// Stand-in for the BLE beacon library's Region (repackaged under com.dortaro.moca.drivers.alt): the
// identifiers a monitored or ranged region matches; a null identifier matches any value.
package com.dortaro.moca.drivers.alt;

import java.util.Arrays;
import java.util.List;

public class Region {

    private final String mUniqueId;
    private final List<Identifier> mIdentifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        mUniqueId = uniqueId;
        mIdentifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    boolean matches(Beacon beacon) {
        List<Identifier> ids = beacon.getIdentifiers();
        for (int i = 0; i < mIdentifiers.size(); i++) {
            if (mIdentifiers.get(i) != null && !mIdentifiers.get(i).equals(ids.get(i))) {
                return false;
            }
        }
        return true;
    }
}
