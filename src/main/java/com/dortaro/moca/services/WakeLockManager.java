/*
 * Hands out partial wake locks under int ids so an id can travel in an Intent extra and the lock
 * can be released later by whichever component handles it. Both methods are synchronized on the
 * class because they share the map and the counter.
 */
package com.dortaro.moca.services;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.dortaro.moca.MOCA;

public class WakeLockManager {

    public static final String EXTRA_WAKE_LOCK_ID = "com.dortaro.moca.EXTRA_WAKE_LOCK_ID";

    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    private static int nextWakeLockID = 0;

    public static synchronized int acquireWakeLock() {
        PowerManager pm = (PowerManager)MOCA.getApplication().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MOCA_GCM_WAKE_LOCK");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        // Pre-increment, so the first id handed out is 1.
        wakeLocks.append(++nextWakeLockID, wakeLock);
        return nextWakeLockID;
    }

    public static synchronized void releaseWakeLock(int wakeLockID) {
        PowerManager.WakeLock wakeLock = wakeLocks.get(wakeLockID);
        if (wakeLock != null) {
            wakeLocks.remove(wakeLockID);
            // False once the 60 s timeout has already freed the lock.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

}
