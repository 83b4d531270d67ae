package com.dortaro.moca;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dortaro.moca.push.MOCAPushReceiver;
import com.dortaro.moca.push.PushService;
import com.google.android.gms.gcm.GcmNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote pushes through the GCM stand-in: filters, commands, actions, and the store of pushes seen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends SdkRig {

    /**
     * Calls to the action listener, as "method:second argument".
     */
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private Application app;

    /** Runs the push service for each intent it was started with, as the system would. */
    private void runPushService() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started intents one at a time until none are left; intents for other services are
        // dropped unrun.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (PushService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(PushService.class, i).create().handleIntent();
            }
        }
    }

    /**
     * With again true the SDK restarts first. In both cases pending push-service intents run
     * before the action listener is set and proximity data is awaited.
     */
    private void startSdk(boolean again) throws Exception {
        if (again) {
            SdkRig.restart(app);
        }
        runPushService();
        MOCA.getProximityService().setActionListener((MOCAProximityService.ActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MOCAProximityService.ActionListener.class},
                (proxy, method, args) -> {
                    // Records, for example, "performCustomAction:category 7".
                    asked.add(method.getName() + ":" + args[1]);
                    return Boolean.TRUE;
                }));
        SdkRig.await("proximity data", () -> !MOCA.getProximityService().getBeacons().isEmpty());
    }

    /** Sends a message from the MOCA cloud through GCM, as key/value pairs. */
    private void send(String id, String... fields) {
        Bundle message = new Bundle();
        // Every message carries a push_id; fields come as key, value pairs, so an odd-length list
        // would throw ArrayIndexOutOfBoundsException.
        message.putString("push_id", id);
        for (int i = 0; i < fields.length; i += 2) {
            message.putString(fields[i], fields[i + 1]);
        }
        // Delivery to the instance's push token must be reported, or the test fails here.
        assertTrue(GcmNetwork.send(app, MOCA.shared().getInstance().getProfile().getPushToken(), message));
        runPushService();
    }

    private List<Notification> shown() {
        // Reads every notification the app has posted so far, through Robolectric's shadow.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Before
    public void setUp() throws Exception {
        app = app();
        // Uses the SDK as the app started it, without a restart.
        startSdk(false);
    }

    @Test
    public void expiredMessagesAndThoseForAnotherSegmentAreDropped() throws Exception {
        // Expirations are seconds since the epoch: p1 expired a minute ago and p2 expires in an
        // hour.
        long now = System.currentTimeMillis() / 1000;
        send("p1", "alert", "Yesterday's concert", "expiration", String.valueOf(now - 60));
        send("p2", "alert", "Tonight's concert", "expiration", String.valueOf(now + 3600));
        send("p3", "alert", "Culture route", "com.moca.push.segment", "Culture lovers");
        // Only p2 is shown: p1 has expired and p3 targets a segment the visitor is not in.
        assertEquals(1, shown().size());
        assertEquals("Tonight's concert", String.valueOf(shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        MOCA.getInstance().addTag("culture", "2");                 // now in the segment
        send("p4", "alert", "Culture route", "com.moca.push.segment", "Culture lovers");
        // The same message under a new id is now shown, bringing the total to two.
        assertEquals(2, shown().size());
    }

    @Test
    public void commandsAndActionsRunAndTheStoreKeepsPushesSeenAcrossARestart() throws Exception {
        int syncs = Integer.parseInt(SdkRig.cloud("/proximity/syncs"));
        send("p1", "com.moca.push.cmd", "sync");
        SdkRig.await("sync", () -> Integer.parseInt(SdkRig.cloud("/proximity/syncs")) == syncs + 1);

        // a custom action runs at once; another action waits behind its notification until clicked
        send("p2", "com.moca.push.action", "{'@type':'CustomAction', customArgument:'category 7'}");
        // The custom action ran at once, without a notification.
        assertEquals("[performCustomAction:category 7]", asked.toString());
        send("p3", "title", "La Seu", "alert", "The Nave", "com.moca.push.action",
                "{'@type':'ShowHtmlAction', content:{default:'<p>Nave</p>'}}");
        assertEquals(1, shown().size());
        // The notification's PendingIntent holds the intent a click would send; passing it to
        // MOCAPushReceiver stands in for the click, and the push service intents it leaves are
        // then run.
        Intent click = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        new MOCAPushReceiver().onReceive(app, click);
        runPushService();
        // The HTML action ran only after the click, behind the earlier custom action.
        assertEquals("[performCustomAction:category 7, showHtmlWithString:<p>Nave</p>]", asked.toString());

        // a new process still knows the pushes it has seen
        SdkRig.drainTasks();
        // Pending tasks drain first so the pushes seen are stored, then the SDK restarts.
        startSdk(true);
        // p3 was seen before the restart and is not shown again; p4 is new.
        send("p3", "alert", "The Nave");
        send("p4", "alert", "The Cloister");
        // Two notifications: p3's from before the restart and p4's. A second p3 would make three.
        assertEquals(2, shown().size());
    }
}
