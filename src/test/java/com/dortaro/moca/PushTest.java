/*
 * Checks that the app's start registers the device for push, that the token reaches both the
 * instance profile and the server's entity record, and that a message delivered twice shows one
 * notification. runPushService drains the main looper, then runs each started PushService intent
 * synchronously through Robolectric; started services don't run by themselves here. The test calls
 * it after start and again after each delivery.
 */
package com.dortaro.moca;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dortaro.moca.push.PushService;
import com.google.android.gms.gcm.GcmNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkRig {

    /** Runs the push service for each intent it was started with, as the system would. */
    private static void runPushService(Application app) {
        // Idling first lets work posted to the main looper, which may start the service, run
        // before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes each intent, so a later call sees only newer starts;
        // intents for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (PushService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(PushService.class, i).create().handleIntent();
            }
        }
    }

    @Test
    public void registrationSavesTheTokenAndAReceivedMessageIsShownOnce() throws Exception {
        Application app = app();
        runPushService(app);

        final String token = MOCA.shared().getInstance().getProfile().getPushToken();
        assertNotNull(token);
        // Saving is asynchronous: await polls the server's entity record for up to 15 seconds,
        // idling the main looper between tries.
        SdkRig.await("token saved", () -> SdkRig.cloud("/entity/" + MOCA.getInstance().getId()).contains(token));

        Bundle message = new Bundle();
        message.putString("push_id", "push-1");
        message.putString("title", "La Seu");
        message.putString("alert", "Open today until 17:00");
        for (int i = 0; i < 2; i++) {   // GCM may deliver a message twice
            // The service runs after each copy, so both copies are handled before the count is
            // checked.
            assertTrue(GcmNetwork.send(app, token, message));
            runPushService(app);
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The second copy carries the same push_id and must not add a second notification.
        assertEquals(1, shown.size());
        assertEquals("Open today until 17:00", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
