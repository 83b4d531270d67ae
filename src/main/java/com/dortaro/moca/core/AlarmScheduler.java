/*
 * Starts and stops inexact repeating wake-up alarms that broadcast an action to MOCACoreReceiver;
 * keep the returned PendingIntent, since cancelBroadcast needs it to stop the alarm.
 */
package com.dortaro.moca.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dortaro.moca.MOCACoreReceiver;

public class AlarmScheduler {

  public static PendingIntent scheduleBroadcastEvery(Context ctx, String action, long every) {
    AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(ctx, MOCACoreReceiver.class);
    intent.setAction(action);
    // Intents that differ only in action give distinct PendingIntents, so each action gets its own
    // alarm, while re-scheduling the same action replaces it.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + every, every, alarmIntent);
    return alarmIntent;
  }

  public static void cancelBroadcast(Context ctx, PendingIntent alarmIntent) {
    AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    alarmMgr.cancel(alarmIntent);
  }

}
