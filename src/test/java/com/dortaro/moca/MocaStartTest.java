package com.dortaro.moca;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MocaStartTest {

    @Test
    public void initializeSdkBuildsWiresAndStartsTheManagers() throws Exception {
        SdkRig.start();
        MOCA.LibContext ctx = MOCA.shared();

        assertTrue(MOCA.initialized());
        assertEquals(SdkRig.TEST_APP_KEY, MOCA.getAppKey());
        assertEquals(MOCA.LibContext.LibState.Ready, ctx.getState());
        assertNotNull(ctx.getStorageManager());
        assertNotNull(ctx.getProfileTracker());
        assertNotNull(ctx.getGeoManager());
        assertNotNull(ctx.getPushManager());
        assertSame(ctx.getProximityManager(), MOCA.getProximityService());
        assertSame(ctx.getInstance(), MOCA.getInstance());
        assertTrue(ctx.switchboard().eventTracking().isRunning());
        assertTrue(ctx.switchboard().proximity().isRunning());
        assertEquals(1, MOCA.getInstance().getSessionNumber());

        // the first session is recorded
        SdkRig.drainTasks();
        assertEquals(1, ctx.getStorageManager().edit().countEvents());
    }
}
