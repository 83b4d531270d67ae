/*
 * Checks that the switchboard's switches stop and start event tracking and proximity at once, that
 * a disabled setting survives SdkRig.restart until it is re-enabled, and that shutdownServices
 * stops the services without changing the stored setting.
 */
package com.dortaro.moca;

import android.app.Application;

import com.dortaro.moca.switches.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SwitchesTest extends SdkRig {

    @Test
    public void servicesTurnedOffStayOffAcrossStartsUntilTurnedOn() throws Exception {
        // The application is kept so that each SdkRig.restart can be given the same one.
        Application app = app();
        Switch tracking = MOCA.shared().switchboard().eventTracking();
        Switch proximity = MOCA.shared().switchboard().proximity();
        assertTrue(tracking.isRunning());

        // Disabling stops the services immediately, and a stopped tracker returns false from
        // trackCustom.
        tracking.setEnabled(false);
        proximity.setEnabled(false);
        assertFalse(MOCA.shared().getTracker().isRunning());
        assertFalse(MOCA.shared().getTracker().trackCustom("ignored"));
        assertFalse(MOCA.shared().getProximityManager().isRunning());

        SdkRig.restart(app);
        // The switches are read again from the switchboard after the restart rather than reusing
        // the earlier references.
        tracking = MOCA.shared().switchboard().eventTracking();
        proximity = MOCA.shared().switchboard().proximity();
        assertFalse(tracking.isEnabled());
        assertFalse(MOCA.shared().getTracker().isRunning());
        assertFalse(MOCA.shared().getProximityManager().isRunning());
        // A disabled proximity switch reports "Stopped" as its status text.
        assertEquals("Stopped", proximity.getStatusString());

        tracking.setEnabled(true);
        proximity.setEnabled(true);
        assertTrue(MOCA.shared().getTracker().isRunning());
        assertTrue(MOCA.shared().getProximityManager().isRunning());
        SdkRig.restart(app);
        assertTrue(MOCA.shared().switchboard().eventTracking().isRunning());
        assertTrue(MOCA.shared().switchboard().proximity().isRunning());
    }

    @Test
    public void shutdownStopsServicesAndKeepsTheirSetting() throws Exception {
        Application app = app();
        // Unlike setEnabled(false), shutdownServices leaves the setting on, so the restart runs
        // tracking again.
        MOCA.shared().switchboard().shutdownServices();
        assertFalse(MOCA.shared().getTracker().isRunning());

        SdkRig.restart(app);
        assertTrue(MOCA.shared().switchboard().eventTracking().isRunning());
    }
}
