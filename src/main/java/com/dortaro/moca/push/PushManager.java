package com.dortaro.moca.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.utils.MLog;

import java.io.IOException;

/**
 * The PushManager manages everything around push including:
 * - Register and unregister with GCM.
 * - Show and handle push notifications.
 * - Broadcast push actions to the client application.
 * - Handles commands sent through push notifications.
 * - Start actions that were sent through the push notification directly from push.
 */
public class PushManager implements PushConstants {

    /**
     * Unregisters from GCM in background and clears the local push token.
     */
    protected class StopGcmTask extends AsyncTask<Void, Void, Void> {

        /**
         * Any IOException is logged and swallowed, so the local token is cleared only when
         * deleteToken succeeds.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Context context = PushManager.this.context.getApplication();
                String gcmSenderId = PushManager.this.context.getGcmSender();
                InstanceID instanceID = InstanceID.getInstance(context);
                instanceID.deleteToken(gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
				updateLocalToken(null);
                MLog.d("GCM token unregistered successfully");
            } catch (IOException e) {
                MLog.e("There was an error unregistering device from GCM " + e);
                MLog.w("Error unregistering token from GCM. Reason: %s", e.getMessage());
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the background work, allowing startGcm to proceed
            // again.
            fUnregistering = false;
        }
    }

    private final MOCA.LibContext context;
    private StopGcmTask stopGcmTask;
    private boolean gcmRunning = false;
    private boolean fUnregistering = false;
    private final PushNotificationManager notificationManager;
    private PushStore pushStore;

    /**
     * Create push manger for handling all push related functionality.
     *
     * @param context MOCA context.
     */
    public PushManager(MOCA.LibContext context) {
        // An AsyncTask can execute only once, so a fresh task is created here and again in
        // startGcm and stopGcm.
        stopGcmTask = new StopGcmTask();
        this.context = context;
        pushStore = new PushStore();
        // Previously stored canonical IDs are loaded up front so duplicate pushes are detected
        // right after startup.
        pushStore.loadSilent();
        notificationManager = new PushNotificationManager(context);
    }

    /**
     * Checks if GCM is supported by this environment.
     * In order to be GCM supported the following must be accomplished:
     * - Play services must be available and recent enough
     * - The GCM receive permission must be known to the package manager
     * - MOCA must be initialized and the GCM sender must be configured
     * @param context The current application context.
     * @return Services availability status
     */
    public static boolean isGcmAvailable(Context context) {
        return GcmHelper.isGCMAvailable(context);
    }

    /**
     * Initializes the GCM stuff needed to receive push messages.
     */
    public void startGcm() {

        // Starting while an unregister is in flight could leave a new registration cleared by the
        // pending delete, so startGcm refuses.
        if (fUnregistering) {
            MLog.w("Can't start Push Service, service shutdown is in progress. Try again later.");
            return;
        }

        MLog.d("Request GCM push registration...");

        // start request for push registration token
        stopGcmTask = new StopGcmTask();
        PushService.requestPushRegistrationAsync(context.getApplication());

        gcmRunning = true;
    }

    /**
     * Unregisters from GCM, clears the local push token and stops the push service.
     */
    public void stopGcm() {
        // The guard stops a second stopGcm from executing the same task twice, which AsyncTask
        // would reject.
        if (!fUnregistering) {
            fUnregistering = true;
            stopGcmTask = new StopGcmTask();
            stopGcmTask.execute();
            Context context = this.context.getApplication();
            Intent intent = new Intent(context, PushService.class);
            context.stopService(intent);
        }
        gcmRunning = false;
    }

    /**
     * Is GCM running.
     * @return Boolean flag indicating the running status.
     */
    public boolean isGcmRunning() {
        return gcmRunning;
    }

    /**
     * Requests GCM token from GCM service and notifies the server of the new token
     */
    public boolean refreshToken() {
        // Returns false without contacting GCM unless startGcm has run since the last stopGcm.
        if (!gcmRunning) {
            return false;
        }

        MLog.d("PushManager: refresh GCM token");

        Application application = context.getApplication();
        if (isGcmAvailable(application)) {
            try {
                InstanceID instanceID = InstanceID.getInstance(application);
                String scope = GoogleCloudMessaging.INSTANCE_ID_SCOPE;
                String gcmSenderId = context.getGcmSender();

                // getToken blocks on the network, so this method must not be called on the main
                // thread.
                String token = instanceID.getToken(gcmSenderId, scope, null);
                MLog.i("GCM Push Token: %s", token);

                updateLocalToken(token);

                return true;
            } catch (Exception ex) {
                MLog.e("Failed to obtain GCM push token", ex);
            }
        }
        return false;
    }

    /**
     * Update local instance profile
     * @param token push toke to update to instance.
     */
    private void updateLocalToken(final String token) {
        Instance instance = context.getInstance();
        // Uploads only when setPushToken reports a change; a null token is uploaded as a deletion.
        if (instance.setPushToken(token)) {
            if (token == null) {
                MLog.d("Deleting token from MOCA Cloud");
            } else {
                MLog.d("Uploading changed push registration to cloud.");
            }
            instance.uploadAsync();
        }
    }

    /**
     * Process the data that came from GCM
     *
     * @param data the GCM payload as Bundle (=parsed as JSON by GCM client already)
     */
    public void handleGcmMessage(Bundle data) {
        // Messages are dropped until a push token is stored, even when the payload itself is
        // valid.
        if (context.getInstance().getProfile().getPushToken() == null) {
            MLog.e("Received intent from GCM without registering.");
            return;
        }

        if (data == null) {
            MLog.e("Received intent from GCM without data.");
            return;
        }

        String from = data.getString("from");
        // Calling equals on the configured sender also rejects a null "from"; a null configured
        // sender would throw here.
        if (!context.getConfig().getGcmSender().equals(from)) {
            MLog.i("Ignoring GCM message from sender: %s", from);
        } else if ("deleted_messages".equals(data.getString("message_type"))) {
            // "total_deleted" is given as a String
            MLog.i("GCM deleted %s pending messages.", data.getString("total_deleted"));
        } else {
            processMessage(new PushMessage(data));
        }
    }

    /**
     * Handles incoming push message.
     * @param message Push message to handle.
     */
    private void processMessage(PushMessage message) {
        // Filter order matters: duplicate, then expiry, then segment, and only after that
        // commands, custom actions, then notifications.
        if (!isUniqueCanonicalId(message.getCanonicalPushId())) {
            MLog.i("Received a duplicate push with canonical ID: %s. Ignoring.", message.getCanonicalPushId());
        } else if (message.isExpired()) {
            MLog.d("Received expired push message, ignoring.");
        } else if (!acceptSegment(message.getSegment())) {
            MLog.v("Skipping message for segment %s", message.getSegment());
        } else if (message.isCommand()) {
            context.getAdmin().executeCommand(message.getCommand());
        } else if (message.isCustomAction()) {
            context.getProximityManager().handleActionFromPush(message.getAction());
        } else  {
            notificationManager.showAndBroadcast(message);
        }
    }

    /**
     * Determines whether push message canonical ID is unique.
     * @param canonicalPushId Push canonical ID.
     * @return Boolean flag indicating that the push message is unique.
     */
    private boolean isUniqueCanonicalId(String canonicalPushId) {
        // A missing or empty canonical ID counts as unique, so such pushes are never deduplicated.
        return canonicalPushId == null || canonicalPushId.isEmpty() || pushStore.isUniqueCanonicalId(canonicalPushId);
    }

    /**
     * Checks if the user currently belongs to a segment that accepts the message.
     * @param segment {@link String} The segment to be check for current user.
     * @return {@link Boolean} value whether message is accepted or not.
     */
    private boolean acceptSegment(String segment) {
        // A missing or empty segment accepts the message for every user.
        return (segment == null || segment.isEmpty()) ||
                context.getProximityManager().acceptSegment(segment);
    }

    /**
     * This will get called when the user clicked on the push directly.
     * If the message includes an action, this action will be executed.
     * Otherwise the app will be started.
     *
     * @param data the clicked notification data as bundle
     */
    public void handleMessageClicked(Bundle data) {
        MLog.d("Handle push notification clicked");
        if (data == null) {
            MLog.w("Clicked message is null");
        } else {
            // increase push open counter
            context.getProfileTracker().trackPushOpened(null);
            context.getTracker().trackPush(true, null, true, context.getApplicationState());
            String actionId = data.getString("com.dortaro.moca.ui.ACTION_ID");

            // A local push carries only the action ID, while a remote push carries the full
            // PushMessage parcel.
            if (actionId != null) {
                // User clicked on a locally generated push
                context.getProximityManager().handleActionFromPush(actionId);
            } else {
                // Fetch action from data. If action is valid, fire it. Otherwise
                // just start home activity.
                PushMessage message = data.getParcelable(EXTRA_PUSH_MESSAGE);
                if (message != null) {
                    Action action = message.getAction();
                    if (action != null) {
                        context.getProximityManager().handleActionFromPush(action);
                        // Returns early so the app launch below only happens when no action
                        // exists.
                        return;
                    }
                }

                // if no action was given, just start the app.
                Application application = context.getApplication();
                Intent launchIntent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
                if (launchIntent != null) {
                    // startActivity from an Application context normally needs
                    // FLAG_ACTIVITY_NEW_TASK; the launch intent from getLaunchIntentForPackage is
                    // used as returned.
                    application.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * The user dismissed the notification.
     * @param data not used
     */
    public void handleMessageDismissed(
            @SuppressWarnings("UnusedParameters") Bundle data) {
    }

    /**
     * Lets the client application send a local push notification to the user.
     * @param actionId Identifier of the action fired when the notification is clicked.
     * @param alert Notification content.
     * @param autoDismiss Determines whether the triggering event consumes the notification
     * @param category Notification category.
     * @param style Notification style.
     */
    public void sendLocalPush(final String actionId, final String alert, final boolean autoDismiss, final String category, final NotificationCompat.Style style) {
        notificationManager.sendLocalPush(actionId, alert, autoDismiss, category, style);
    }
}
