/*
 * Runs alarm and power-connected intents on the IntentService worker thread and turns each into a
 * fetch, an upload, or both. onCreate schedules the repeating sync and upload broadcasts. Their
 * PendingIntents live in static fields, so this happens once per process unless a power-connected
 * intent forces both alarms to be cancelled and recreated. Intents arrive through
 * startServiceWithWakeLock, which attaches a WakeLockManager id; safeHandleIntent strips that id,
 * dispatches on the action and releases the lock in a finally block.
 */
package com.dortaro.moca.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.AlarmScheduler;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.utils.MLog;

/**
 * MOCA Sync Service.
 * <p/>
 * Sending the data to the backend is a responsibility of this service. It works
 * as an intent service, started from an AlarmManager broadcast that uploads
 * data every 15 minutes and syncs every hour, or from a power connected event.
 * A WakeLock is acquired before the service is started to ensure the CPU stays
 * awake until the intent has been handled.
 */
public class SyncService extends IntentService {

    /**
     * Shared across service instances; a non-null handle counts as scheduled, so later onCreate
     * calls leave that alarm alone.
     */
    private static PendingIntent _syncIntent;
    private static PendingIntent _uploadIntent;

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scheduleAlarms(false);
    }

    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long SYNC_EACH = 1 * 60 * 60 * 1000;    // 1 hour

    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private static final long UPLOAD_EACH = 15 * 60 * 1000;      // 15 minutes

    /**
     * Synchronized because onCreate calls this on the main thread while handlePowerOn calls it
     * from the worker thread.
     */
    private synchronized void scheduleAlarms(boolean force) {
        scheduleSyncAlarm(force);
        scheduleUploadAlarm(force);
        MLog.d("Alarms rescheduled");
    }

    /**
     * With force false an existing alarm is kept; with force true the old PendingIntent is
     * cancelled before a new one is created.
     */
    private void scheduleSyncAlarm(boolean force) {
        if (!force && _syncIntent != null) {
            return;
        }
        if (_syncIntent != null) {
            safeCancelAlarm(_syncIntent);
            _syncIntent = null;
        }
        try {
            _syncIntent = AlarmScheduler.scheduleBroadcastEvery(getApplicationContext(), "com.dortaro.moca.ACTION_SYNC", SYNC_EACH);
            MLog.i("Scheduled sync alarms every 1 hour");
        } catch(Exception ex) {
            MLog.e("Failed to schedule sync alarm. Continue");
            if (MLog.isVerboseEnabled()){
                MLog.e("scheduleSyncAlarm failed", ex);
            }
        }
    }

    private void scheduleUploadAlarm(boolean force) {
        if (!force && _uploadIntent != null) {
            return;
        }
        if (_uploadIntent != null) {
            safeCancelAlarm(_uploadIntent);
            _uploadIntent = null;
        }
        try {
            _uploadIntent = AlarmScheduler.scheduleBroadcastEvery(getApplicationContext(), "com.dortaro.moca.ACTION_UPLOAD", UPLOAD_EACH);
            MLog.i("Scheduled upload alarms every 15 minutes");
        } catch(Exception ex) {
            MLog.e("Failed to schedule upload alarm. Continue", ex);
        }
    }

    private void safeCancelAlarm(PendingIntent intent) {
        if (intent != null) {
            try {
                AlarmScheduler.cancelBroadcast(getApplicationContext(), intent);
            } catch (Exception ex) {
                MLog.e("Failed to cancel alarm", ex);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Anything thrown during dispatch is logged and swallowed so one bad intent does not end
        // the worker.
        try {
            if (!MOCA.initialized()) {
                MLog.v("Ignoring sync intent because MOCA SDK is not initialized");
                return;
            }
            safeHandleIntent(intent);
        }
        catch(Exception ex) {
            MLog.e("SyncService handle intent failed", ex);
        }
    }

    private void safeHandleIntent(Intent intent) throws Exception {
        if (MLog.isVerboseEnabled()){
            MLog.v("Sync service started with intent: " + intent);
        }
        if (intent != null) {
            // -1 marks an intent that carries no wake-lock id, such as one not started through
            // startServiceWithWakeLock; the finally block then releases nothing.
            int wakeLockId = intent.getIntExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, -1);
            intent.removeExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID);
            try {
                String action = intent.getAction();
                // An action matching none of the three branches does no work, but the wake lock is
                // still released.
                if ("com.dortaro.moca.ACTION_UPLOAD".equals(action)) {
                    handleUpload(intent);
                }
                else if ("com.dortaro.moca.ACTION_SYNC".equals(action)) {
                    handleSync(intent);
                }
                else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    handlePowerOn(intent);
                }
            }
            finally {
                if (wakeLockId >= 0) {
                    WakeLockManager.releaseWakeLock(wakeLockId);
                }
            }
        }
    }

    /**
     * Skips the upload when StorageManager has no instance. Because the upload is asynchronous,
     * the wake lock is released once it has started, not when it finishes.
     */
    void handleUpload(Intent intent) {
        StorageManager mgr = StorageManager.getInstance();
        if (mgr != null) {
            mgr.uploadAsync();
            MLog.i("upload started");
        }
    }

    void handleSync(Intent intent) {
        MLog.d("requesting sync");
        MOCA.performFetchWithCallback(null);
    }

    /**
     * Fetches, uploads, then cancels and recreates both alarms.
     */
    void handlePowerOn(Intent intent) {
        handleSync(intent);
        handleUpload(intent);
        scheduleAlarms(true);
        MLog.d("power on handled");
    }

    /**
     * Mutates the caller's intent: it targets this service and carries the new lock id, which
     * expires on its own after WakeLockManager's timeout if never released.
     */
    public static void startServiceWithWakeLock(Context context, Intent intent) {
        MLog.v("SyncService startService");
        intent.setClass(context, SyncService.class);
        intent.putExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, WakeLockManager.acquireWakeLock());
        context.startService(intent);
    }
}
