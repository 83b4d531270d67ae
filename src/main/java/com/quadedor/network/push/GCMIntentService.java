/*
 * Turns incoming Google Cloud Messaging pushes into a status-bar notification. onHandleIntent acts
 * only on plain data messages whose extras are non-empty, and only when the
 * "notificationsActivated" preference is true. The preference defaults to false, so nothing is
 * shown until it has been stored. sendNotification builds a tap action that opens SplashActivity
 * with the push's point id and message as extras. The wake lock held by GCMBroadcastReceiver is
 * released at the end of every call, whether or not a notification was posted.
 */
package com.quadedor.network.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quadedor.R;
import com.quadedor.SplashActivity;
import com.quadedor.Quadedor;

public class GCMIntentService extends IntentService {

    /**
     * There is one id for every push, so each new notification replaces the one already shown
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // The null check must come before isEmpty. Send-error, deleted-messages and other GCM
        // message types fall through to the wake lock release.
        if (extras != null && !extras.isEmpty() && messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

            Context appContext = Quadedor.getAppContext();
            // The preference file name comes from a string resource. GalleryAdapter reads its
            // preferences through the same resource.
            SharedPreferences preferences = appContext.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
            boolean notificationsOn = preferences.getBoolean("notificationsActivated", false);

            if (notificationsOn) {
                sendNotification(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);

    }

    private void sendNotification(Bundle data) {
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String message = data.getString("message");

        Intent resultIntent = new Intent(this, SplashActivity.class);

        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get a new task
        // without clearing the existing one.
        if (Build.VERSION.SDK_INT > 10) {

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // These extras pass the push's "point" and "message" values to the launched activity.
        // Either may be null if the push lacked that key.
        resultIntent.putExtra("showNotification",true);
        resultIntent.putExtra("pointOfInterestId", data.getString("point"));
        resultIntent.putExtra("notificationMessage", message);

        // Request code 0 with FLAG_ONE_SHOT means the pending intent works for one tap only;
        // FLAG_UPDATE_CURRENT gives one still waiting this push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name is the title. The message is both the collapsed text and the expanded big
        // text. Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_stat_notification)
                        .setContentTitle(this.getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(data.getString("message")))
                        .setContentText(data.getString("message"))
                        .setAutoCancel(true)
                        .setLights(4, 1000, 1000)
                        .setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
