// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric is not served): starts the kits the
// app names by logging them; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "started " + kit.getIdentifier());
            }
        }
        return singleton;
    }
}
