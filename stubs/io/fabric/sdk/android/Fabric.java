// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric is not served): keeps the kits the
// app starts; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
            for (Kit kit : kits) {
                Log.i("Fabric", "started " + kit.getIdentifier());
            }
        }
        return singleton;
    }

    public List<Kit> getKits() {
        return kits;
    }
}
