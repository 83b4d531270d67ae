// Stand-in for the BLE beacon library's BackgroundPowerSaver (repackaged under
// com.dortaro.moca.drivers.alt): the stand-in radio scans at one rate, so there is nothing to save.
package com.dortaro.moca.drivers.alt.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    /**
     * Registers nothing. The library's version watches activity lifecycles to switch scan modes.
     */
    public BackgroundPowerSaver(Context context) {
    }
}
