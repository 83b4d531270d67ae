/*
 * Checks that the SDK schedules an hourly wakeup alarm for syncing and that firing it makes the
 * server count one more proximity sync. runSyncService drains the main looper, then runs each
 * started SyncService intent synchronously. The test waits for the first synced data, runs the
 * service that schedules the alarms, picks the alarm whose PendingIntent carries the sync action,
 * checks its type and interval, then sends it.
 */
package com.dortaro.moca;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dortaro.moca.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncScheduleTest extends SdkRig {

    /** Runs the sync service for each intent it was started with, as the system would. */
    private static void runSyncService(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncService.class, i).create().handleIntent();
            }
        }
    }

    @Test
    public void theHourlySyncAlarmFetchesTheProximityDataFromTheCloud() throws Exception {
        Application app = app();
        SdkRig.await("first sync", () -> !MOCA.getProximityService().getBeacons().isEmpty());
        runSyncService(app);                             // started by the event tracker: schedules the alarms
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm sync = null;
        // If several alarms carry the sync action the last one listed is kept; if none does, sync
        // stays null and the next assertion throws NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ("com.dortaro.moca.ACTION_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                sync = a;
            }
        }
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, sync.type);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        assertEquals(60 * 60 * 1000L, sync.interval);

        // the alarm goes off: its broadcast reaches MOCACoreReceiver, which starts the sync
        int syncs = Integer.parseInt(SdkRig.cloud("/proximity/syncs"));
        // Sending only queues the service start, so runSyncService must run before waiting.
        sync.operation.send();
        runSyncService(app);
        // The count was read before sending and equality is required, so the wait ends only at
        // exactly one more sync; a second sync would overshoot and time out.
        SdkRig.await("sync", () -> Integer.parseInt(SdkRig.cloud("/proximity/syncs")) == syncs + 1);
    }
}
