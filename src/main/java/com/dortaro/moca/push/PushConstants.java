package com.dortaro.moca.push;

public interface PushConstants {
    /**
     * Constants denoting push status.
     */
    String STATUS_ENABLED = "enabled";
    String STATUS_DISABLED = "disabled";

    /**
     * Intents for registration & messaging.
     * Notice that it corresponds with that of GCM
     */
    String ACTION_GCM_PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /**
     * These two values must match the GCM action strings exactly, or GcmPushReceiver will not
     * recognise incoming messages.
     */
    String ACTION_GCM_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    String ACTION_PUSH_RECEIVED = "com.moca.push.ACTION_PUSH_RECEIVED";
    /**
     * The clicked action's string ends in "RECEIVE", not "CLICKED"; receivers must match on this
     * value, not on the name.
     */
    String ACTION_PUSH_CLICKED = "com.moca.push.ACTION_PUSH_RECEIVE";
    String ACTION_PUSH_DISMISSED = "com.moca.push.ACTION_PUSH_DISMISSED";
    /**
     * The extra attached to the [ACTION_PUSH_RECEIVED] intent.
     * It contains the MOCA push message that was received.
     */
    String EXTRA_PUSH_MESSAGE = "com.moca.push.EXTRA_PUSH_MESSAGE";
    /**
     * The extra attached to "ACTION_PUSH_CLICKED" and "ACTION_PUSH_DISMISSED" intent.
     * It contains the identifier of the associated notification.
     */
    String EXTRA_NOTIFICATION_ID = "com.moca.push.EXTRA_NOTIFICATION_ID";
    /**
     * The extra attached to "ACTION_PUSH_CLICKED" and "ACTION_PUSH_DISMISSED" intent.
     * It contains the pending intent identifier of this notification's content intent.
     */
    String EXTRA_NOTIFICATION_CONTENT_INTENT = "com.moca.push.EXTRA_NOTIFICATION_CONTENT_INTENT";
    /**
     * The extra attached to "ACTION_PUSH_CLICKED" and "ACTION_PUSH_DISMISSED" intent.
     * It contains the pending intent identifier of this notification's dismiss intent.
     */
    String EXTRA_NOTIFICATION_DISMISS_INTENT = "com.moca.push.EXTRA_NOTIFICATION_DISMISS_INTENT";

    String EXTRA_NOTIFICATION_URL = "com.moca.push.EXTRA_NOTIFICATION_URL";

    /**
     * Key under which recently seen canonical push IDs are stored for duplicate detection.
     */
    String LAST_CANONICAL_PUSH_IDS_KEY = "com.moca.push.LAST_CANONICAL_IDS";
}
