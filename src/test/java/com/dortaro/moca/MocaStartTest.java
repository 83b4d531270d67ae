/*
 * Checks the state the SDK is in after the test application's own startup. It is initialized with
 * the app and the app key from resources, and it is Ready. Each manager is present, all four
 * switchboard services are running, and one session-start event is stored.
 */
package com.dortaro.moca;

import com.quadedor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MocaStartTest extends SdkRig {

    @Test
    public void theAppsStartInitializesTheSdkWithItsKeyAndStartsTheManagers() throws Exception {
        MOCA.LibContext ctx = MOCA.shared();

        assertTrue(MOCA.initialized());
        assertSame(app(), MOCA.getApplication());
        assertEquals(app().getString(R.string.app_moca_appkey), MOCA.getAppKey());
        assertEquals(MOCA.LibContext.LibState.Ready, ctx.getState());
        assertNotNull(ctx.getStorageManager());
        assertNotNull(ctx.getProfileTracker());
        assertNotNull(ctx.getGeoManager());
        assertNotNull(ctx.getPushManager());
        // The proximity service given to apps is the same object as the context's proximity
        // manager.
        assertSame(ctx.getProximityManager(), MOCA.getProximityService());
        assertSame(ctx.getInstance(), MOCA.getInstance());
        assertTrue(ctx.switchboard().eventTracking().isRunning());
        assertTrue(ctx.switchboard().proximity().isRunning());
        assertTrue(ctx.switchboard().geoTracking().isRunning());
        assertTrue(ctx.switchboard().remotePush().isRunning());
        // The application object itself is the proximity action listener.
        assertSame(app(), ctx.getProximityManager().getActionListener());
        assertEquals(1, MOCA.getInstance().getSessionNumber());

        // the first session is recorded
        SdkRig.drainTasks();
        // Once pending tasks drain, storage holds exactly one event, the session start.
        assertEquals(1, ctx.getStorageManager().edit().countEvents());
    }
}
