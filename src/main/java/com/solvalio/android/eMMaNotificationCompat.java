package com.solvalio.android;

import android.support.v4.app.NotificationCompat;

/**
 * The SDK's name for the support library's notification builder and styles.
 */
class eMMaNotificationCompat extends NotificationCompat {
}
