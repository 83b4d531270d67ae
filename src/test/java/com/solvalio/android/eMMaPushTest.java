/*
 * Drives the SDK's push flow end to end under Robolectric. One test registers the device, feeds in
 * a GCM broadcast, checks the posted notification, replays its saved intent into PushActivity, and
 * then unregisters. A second test expects a push that is never broadcast in the test to open
 * PushActivity once activities start. Server-side effects are read through find, which asks the
 * local backend for the last request of an operation with a given key and value. Each step polls
 * with waitFor because the SDK's requests go out on background threads.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: push registration, and a received message shown as a notification that opens its activity. */
@RunWith(RobolectricTestRunner.class)
public class eMMaPushTest extends eMMaTestSupport {

    /**
     * Receives what the SDK hands back for a push: the text and the product id arrive through the
     * notification callbacks and are kept in fields the test reads. The registration callback does
     * nothing, because registration is checked through preferences and server requests instead.
     */
    public static class PushActivity extends Activity implements eMMaNotificationInterface, eMMaGCMRegistrationInterface {
        String tag;
        String message;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets the SDK read the push extras of the launching intent. After setup, the test
            // expects the callbacks to have run, an alert dialog with the text to be showing and a
            // setviewed request to be sent.
            eMMa.continuePushSystem(this);
        }

        @Override
        public void pushTag(String productId) {
            tag = productId;
        }

        @Override
        public void pushMessage(String message) {
            this.message = message;
        }

        @Override
        public void onGCMRegister(String registrationId) {
        }
    }

    @Test
    public void deviceRegistersAndAPushOpensItsActivity() throws Exception {
        // push is started before the session's sender id comes: a fresh start
        Application app = restart();
        // restart() has cleared the SDK's statics, so the session and the push system start here
        // as they would in a fresh process.
        eMMa.starteMMaSession(app, APP_KEY);
        eMMa.startPushSystem(app, PushActivity.class);
        // The token flag in the SDK's preferences marks finished registration, and the test waits
        // on it before reading the registration id.
        waitFor(() -> prefs().getBoolean("eMMa_Push_Token_Registered", false));
        String token = GCMessaging.getRegistrationId(app);
        assertTrue(token.length() > 0);
        // find returns the latest updateuser request that carries this token, and its gcmenabled
        // value must read as "1".
        assertEquals("1", find("updateuser", "token", token).getString("gcmenabled"));

        // GCM delivers an eMMa push
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.quadedor")
                .putExtra("from", "418720339856").putExtra("id", "77").putExtra("productId", "harbour").putExtra("text", "Fireworks at the harbour tonight"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow manager records each posted notification. The wait holds out for
        // exactly one.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getApplicationInfo().icon, notification.icon);
        // The saved Intent is the one a tap on the notification would launch, and it is replayed
        // below.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();

        // setup() runs onCreate through onResume with that intent, so continuePushSystem sees the
        // broadcast's extras.
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, open).setup().get();
        assertEquals("Fireworks at the harbour tonight", activity.message);
        assertEquals("harbour", activity.tag);
        assertEquals("Fireworks at the harbour tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The viewed report uses push id 77, taken from the broadcast's id extra, and is sent
        // asynchronously after the activity opens.
        waitFor(() -> find("setviewed", "pushId", "77") != null);

        // Unregistering must send deletetoken for the old token and must also reset the stored
        // registration id to the empty string.
        eMMa.unregisterPushService(activity);
        waitFor(() -> find("deletetoken", "token", token) != null);
        assertEquals("", GCMessaging.getRegistrationId(app));
    }

    @Test
    public void pushMissedWhileClosedIsShownOnTheNextStart() throws Exception {
        Application app = started();
        eMMa.startPushSystem(app, PushActivity.class);
        // Two plain activities are started through the SDK. The push is only looked for after
        // these starts.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        eMMa.onStart(first);
        eMMa.onStart(second);
        // peek leaves the started intent queued, and the get that follows takes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, open).setup().get();
        // This text and push id 21 are given nowhere in the test, so they reach the activity only
        // through the SDK.
        assertEquals("The Sunday market opens at 9:00", activity.message);
        waitFor(() -> find("setviewed", "pushId", "21") != null);
    }
}
