package com.dortaro.moca.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.SystemInfo;

import java.util.Locale;
import java.util.UUID;

/**
 * Centralizes push user notification managing.
 */
public class PushNotificationManager {

    private final MOCAConfig config;
    private final Application application;
    private final Instance instance;
	private final ProfileTracker profileTracker;
	private int pushIcon;

    protected PushNotificationManager(MOCA.LibContext context) {
        this.application = context.getApplication();
        this.instance = context.getInstance();
        this.config = context.getConfig();
		this.profileTracker = context.getProfileTracker();
		// Defaults to the app icon; moca.CUSTOM_PUSH_ICON must be a numeric resource ID, otherwise
		// the default is kept.
		this.pushIcon = application.getApplicationInfo().icon;
		String customIconValue = config.getCustomProperty("moca.CUSTOM_PUSH_ICON");
		if (customIconValue != null) {
			try {
				this.pushIcon = Integer.parseInt(customIconValue);
			}
			catch (Exception e) {
				MLog.w("Invalid custom icon identifier in %s property", "moca.CUSTOM_PUSH_ICON");
			}
		}
    }

    /**
     * Posts a local push notification to the user. Clicking it fires the given action.
     * @param actionId Identifier of the action fired when the notification is clicked.
     * @param alert Notification content.
     * @param autoCancel Determines whether the triggering event consumes the notification
     * @param category Notification category, "promo" if null.
     * @param style Notification style.
     */
    public void sendLocalPush(final String actionId, final String alert, final boolean autoCancel, final String category, final NotificationCompat.Style style) {

        final String myCategory;
        if (category == null) {
            myCategory = "promo";
        } else {
            myCategory = category;
        }

        Intent pushIntent = new Intent(application, MOCAPushReceiver.class);
        // The data URI embeds the action ID so each action yields a distinct PendingIntent; a null
        // ID gives ".../null".
        pushIntent.setData(Uri.parse("intent://moca/action/" + actionId));
        pushIntent.setAction(PushConstants.ACTION_PUSH_CLICKED);
        if (actionId != null) {
            pushIntent.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        }
        // Request code 0 and flags 0 reuse an existing matching PendingIntent with its old extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(application, 0, pushIntent, 0);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(application)
                .setContentTitle(SystemInfo.getAppName())
                .setContentText(alert)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(defaultSound)
                .setGroup(SystemInfo.getAppName())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setTicker(getTicker(SystemInfo.getAppName()))
                .setUsesChronometer(false)
                .setSortKey(String.valueOf(System.currentTimeMillis()))
                .setCategory(myCategory)
                .setStyle(style)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(autoCancel)
                .setLocalOnly(true)
                .setSmallIcon(pushIcon)
                .build();

         // Cancelable when the user taps it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Tag actionId with ID 0 means a new local push with the same action replaces the
            // previous one.
            notificationManager.notify(actionId, 0, notification);
			profileTracker.trackPushDisplayed(actionId);
        }
    }

    /**
     * Shows a notification for given push message and sends
     * a corresponding broadcast message for registered receivers.
     *
     * @param message to show a notification, if it is no MOCA command.
     */
    public void showAndBroadcast(PushMessage message) {
        Integer id = null;
        // Only messages with an alert are shown, but every message is broadcast;
        // EXTRA_NOTIFICATION_ID is omitted when nothing was shown.
        if (message.hasUserMessage()) {
            id = showNotification(message);
        }

        String packageName = MOCA.getPackageName();
        Intent pushIntent = new Intent(PushConstants.ACTION_PUSH_RECEIVED)
                .putExtra(PushConstants.EXTRA_PUSH_MESSAGE, message)
                .addCategory(packageName)
                .setPackage(packageName);
        if (id != null) {
            pushIntent.putExtra(PushConstants.EXTRA_NOTIFICATION_ID, id);
        }
        // The broadcast is limited to the app's own package and to holders of the MOCA permission.
        application.sendBroadcast(pushIntent, MOCA.getMOCAPermission());
    }

    /**
     * Creates a notification for the received push message.
     *
     * @param message message to create a notification for.
     */
    @SuppressWarnings("deprecation")
    private Notification createNotification(PushMessage message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
                .setContentTitle(Strings.isEmpty(message.getTitle()) ? SystemInfo.getAppName() : message.getTitle())
                .setContentText(message.getAlert())
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setGroup(SystemInfo.getAppName())
                .setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setTicker(getTicker(SystemInfo.getAppName()))
				.setUsesChronometer(false)
				.setSortKey(String.valueOf(System.currentTimeMillis()))
                .setCategory(message.getCategory())
                .setStyle(null)
                .setAutoCancel(true)
				.setLocalOnly(true)
				.setSmallIcon(pushIcon);

		if (message.getSubject() != null){
			builder.setSubText(message.getSubject());
		}

        return builder.build();
    }

    /**
     * Check if we are currently having a quiet period
     * @return always false, quiet time is not detected yet
     */
    private boolean isInQuietTime() {
        //FIXME: implement quiet time detection

        return false;
    }


    /**
     * Shows a notification for the given push message.
     * @return the notification ID, or null if the notification could not be created.
     */
    private Integer showNotification(PushMessage message) {
        Integer notificationId;
        Notification notification;
        try {
            // Consumes a new notification ID from the instance before the build, so a failed build
            // still uses up an ID.
            notificationId = instance.addPushDisplayed();
            notification = createNotification(message);

            // no notification could be created for this
            if (notification == null) {
                return notificationId;
            }

        } catch (Exception ex) {
            MLog.e("Unable to create and display notification.", ex);
            return null;
        }

        // disable vibrate?
        if (!config.isPushVibrateEnabled() || isInQuietTime()) {
            notification.vibrate = null;
            // Both the explicit field and the defaults bit are cleared; either alone would still
            // let the device vibrate.
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }

        // disable sound?
        if (!config.isPushSoundEnabled() || isInQuietTime()) {
            notification.sound = null;
            notification.defaults &= ~Notification.DEFAULT_SOUND;
        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // the broadcast intent will be sent when push is clicked

        Intent clickIntent = new Intent(application, MOCAPushReceiver.class)
                .setAction(PushConstants.ACTION_PUSH_CLICKED)
                .addCategory(UUID.randomUUID().toString())
                .putExtra(PushConstants.EXTRA_PUSH_MESSAGE, message)
                .putExtra(PushConstants.EXTRA_NOTIFICATION_ID, notificationId);

        // keep backup of original content intent (e.g. open URL)
        if (notification.contentIntent != null) {
            clickIntent.putExtra(PushConstants.EXTRA_NOTIFICATION_CONTENT_INTENT, notification.contentIntent);
        }

        Intent dismissIntent = new Intent(application, MOCAPushReceiver.class)
                .setAction(PushConstants.ACTION_PUSH_DISMISSED)
                .addCategory(UUID.randomUUID().toString())
                .putExtra(PushConstants.EXTRA_PUSH_MESSAGE, message)
                .putExtra(PushConstants.EXTRA_NOTIFICATION_ID, notificationId);

        // keep backup of original delete intent
        if (notification.deleteIntent != null) {
            dismissIntent.putExtra(PushConstants.EXTRA_NOTIFICATION_DISMISS_INTENT, notification.deleteIntent);
        }

        PendingIntent contentIntent = PendingIntent.getBroadcast(
                application,
                0, // request code
                clickIntent,
                0); // flags

        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                application,
                0, // request code
                dismissIntent,
                0); // flags

        // store new pending intents
        notification.contentIntent = contentIntent;
        notification.deleteIntent = deleteIntent;

        MLog.d("Posting notification %s with ID %s", notification, notificationId);
        NotificationManager notificationManager = (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // notifications are tagged with the instance ID
        if (notificationManager != null) {
            String instanceId = instance.getId();
            // Tagging with the instance ID keeps these IDs separate from local pushes, which are
            // tagged with the action ID.
            notificationManager.notify(instanceId, notificationId, notification);
			profileTracker.trackPushDisplayed(null);
        }

        return notificationId;
    }

	private CharSequence getTicker(String appName) {
		String tickerPrefix;
		String language = Locale.getDefault().getLanguage();
		// getLanguage returns an empty string rather than null, so this fallback rarely applies.
		if (language == null){
			language = "en";
		}
		switch (language){
			case "es":
				tickerPrefix = "Mensaje de ";
				break;
			case "cat":
				tickerPrefix = "Missatge de ";
				break;
			case "fr":
				tickerPrefix = "Message du ";
				break;
			default:
				tickerPrefix = "";
				// Unlisted languages get "<app> message" instead of a prefix.
				appName += " message";
				break;
		}

        return tickerPrefix + appName;
    }
}
