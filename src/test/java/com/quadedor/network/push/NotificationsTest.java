/*
 * Each test starts from a new install where the notifications offer was accepted. It reads from
 * the server's /app/push/token listing which registration id the backend holds for the user. It
 * then sends GCM messages to that token or to MOCA's push token, runs the started push services by
 * hand, and inspects the posted notifications and the MainActivity that a tap opens. Texts and
 * dialogs are always read from main, which tap replaces, so they come from the latest launched
 * activity.
 */
package com.quadedor.network.push;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.ShadowPlayServices;
import com.dortaro.moca.push.PushService;
import com.google.android.gms.gcm.GcmNetwork;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;
import com.quadedor.manager.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's notifications in the started app: its own pushes, sent through GCM to the registration
 * id that the backend holds once the user accepted notifications, and MOCA's custom actions as
 * deep links. Each notification opens through its PendingIntent, as a tap would; the services
 * that the pushes start run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class NotificationsTest {

    // The application under test, whose shadow records the services and activities that were
    // started.
    private Application app;
    // Assigned only by the setup and by tap, so it holds the most recently launched MainActivity.
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /** A first start, where the user says yes to the notifications that MainActivity offers. */
    @Before
    public void startAndAcceptNotifications() throws Exception {
        main = StartApp.launchNewInstall();
        app = RuntimeEnvironment.getApplication();
        // The offer must be the latest dialog right after launch; its title is checked so that a
        // different dialog fails here instead of being accepted.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notifications), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever push services the acceptance started, so the registration can proceed
        // before tests ask the backend for the id.
        runServices();
    }

    /**
     * Waits a while until the backend holds this device's registration id for the user, or none,
     * and returns what it holds.
     */
    private String backendToken(boolean held) throws Exception {
        // -1 is the default given to getUserId; the token listing is looked up by the user id as a
        // string.
        String userId = String.valueOf(SharedPreferencesManager.getInstance().getUserId(-1));
        // Up to 100 reads with StartApp.idle(100) between them, before failing with an
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            JSONObject tokens = new JSONObject(new Scanner(new URL(StandInServer.baseUrl() + "/app/push/token")
                    .openStream(), "UTF-8").useDelimiter("\\A").next());
            // The null fallback makes a user with no entry give null.
            String token = tokens.optString(userId, null);
            // When held, the backend's id must equal the one stored in preferences; when not held,
            // only the absence of an entry counts.
            if (held ? SharedPreferencesManager.getInstance().getGCMRegistrationId().equals(token) : token == null) {
                return token;
            }
            StartApp.idle(100);
        }
        throw new AssertionError("the backend " + (held ? "holds no" : "still holds a") + " registration id");
    }

    /** Runs the app's and MOCA's push services for the intents they were started with. */
    private void runServices() throws InterruptedException {
        StartApp.idle(100);
        // Each started intent is taken once from the shadow's queue and run with handleIntent;
        // intents for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent without a component maps to "", which matches neither service.
            String service = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (service.equals(GCMIntentService.class.getName())) {
                Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
            } else if (service.equals(PushService.class.getName())) {
                Robolectric.buildIntentService(PushService.class, i).create().handleIntent();
            }
        }
    }

    /** Sends a message through GCM to the token, as key/value pairs; false when GCM delivers nothing. */
    private boolean push(String token, String... fields) throws InterruptedException {
        Bundle message = new Bundle();
        // Fields alternate key and value, so ("message", "Hi", "point", "202") makes two entries;
        // an odd count would throw at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            message.putString(fields[i], fields[i + 1]);
        }
        // Services are run even when nothing was sent, so a test can also check that no
        // notification appeared.
        boolean sent = GcmNetwork.send(app, token, message);
        runServices();
        return sent;
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps the notification: its PendingIntent starts the splash, which hands over to MainActivity. */
    private MainActivity tap(Notification notification) throws Exception {
        // Empties the queue of earlier starts so that the next entry is the one the PendingIntent
        // makes.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts
        }
        notification.contentIntent.send();
        // The started intent is launched through StartApp, and the resulting activity becomes the
        // new main.
        main = StartApp.launch(shadowOf(app).getNextStartedActivity()).get();
        return main;
    }

    private String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aPushWithAPointShowsItsMessageAndItsTapOpensThePoint() throws Exception {
        // Point 202 is expected to open a page showing MALLORCA CATHEDRAL, where the message is
        // shown again as a dialog.
        assertTrue(push(backendToken(true), "message", "Open until 17:00 today", "point", "202"));

        assertEquals(1, shown().size());
        assertEquals("Open until 17:00 today", text(shown().get(0)));
        tap(shown().get(0));
        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).contains("MALLORCA CATHEDRAL"));
        assertEquals("Open until 17:00 today", dialogMessage());
    }

    @Test
    public void aPushWithoutAPointOpensHomeWithItsMessage() throws Exception {
        push(backendToken(true), "message", "New beaches in the guide");

        tap(shown().get(0));
        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).contains("BEACHES"));
        assertEquals("New beaches in the guide", dialogMessage());
    }

    @Test
    public void twoPushesThenATapOpenTheSecond() throws Exception {
        String token = backendToken(true);
        push(token, "message", "Open until 17:00 today", "point", "202");
        push(token, "message", "A concert tonight", "point", "201");

        // The second push replaces the first, so a single notification is left, and it carries the
        // later point, 201.
        assertEquals(1, shown().size());
        assertEquals("A concert tonight", text(shown().get(0)));
        tap(shown().get(0));
        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).contains("ES BALUARD MUSEUM"));
    }

    @Test
    public void settingsSwitchUnregistersAndRegistersAgain() throws Exception {
        String token = backendToken(true);
        // the drawer's settings row, then the notifications switch
        StartApp.openDrawerItem(main, "SETTINGS");
        main.findViewById(R.id.imageButtonNotifications).performClick();

        // backendToken(false) returns null once the backend no longer holds an id for the user.
        assertNull(backendToken(false));
        assertFalse(SharedPreferencesManager.getInstance().getNotificationActivated());
        // The old token now gets nothing from GCM, and no notification is shown.
        assertFalse(push(token, "message", "Not for a device that said no"));
        assertTrue(shown().isEmpty());

        main.findViewById(R.id.imageButtonNotifications).performClick();
        // The id is read anew from the backend rather than reused, since it need not equal the old
        // token.
        String again = backendToken(true);
        assertTrue(push(again, "message", "Welcome back"));
        assertEquals("Welcome back", text(shown().get(0)));
    }

    /** A MOCA custom action, pushed by the MOCA cloud through GCM, with the app's deep link in its argument. */
    private void mocaCustomAction(String type, String id, String message) throws Exception {
        // The deep link is a JSON object with type, id and message, carried as a string inside
        // customArgument.
        String argument = new JSONObject().put("type", type).put("id", id).put("message", message).toString();
        // Sent to MOCA's push token rather than the app's registration id; push_id is built from
        // the id, e.g. "moca-1".
        assertTrue(push(MOCA.shared().getInstance().getProfile().getPushToken(), "push_id", "moca-" + id,
                "com.moca.push.action", new JSONObject().put("@type", "CustomAction").put("customArgument", argument).toString()));
    }

    @Test
    public void aMocaCustomActionToACategoryPostsOnlyItsNotificationWhichOpensTheCategory() throws Exception {
        mocaCustomAction("category", "1", "Beach day");

        // Exactly one notification is shown for the custom action.
        assertEquals(1, shown().size());
        assertEquals("Beach day", text(shown().get(0)));
        tap(shown().get(0));
        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).containsAll(java.util.Arrays.asList("CAN PERE ANTONI BEACH", "CALA MAJOR")));
        assertEquals("Beach day", dialogMessage());
    }

    @Test
    public void twoMocaCustomActionsThenATapOpenTheSecondALeafCategory() throws Exception {
        mocaCustomAction("category", "1", "Beach day");
        // The second action replaces the first, and its tap is expected to open category 31's
        // content, which lists CA'N JOAN RESTAURANT.
        mocaCustomAction("category", "31", "Lunch time");

        assertEquals("Lunch time", text(shown().get(0)));
        tap(shown().get(0));
        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).contains("CA'N JOAN RESTAURANT"));
    }
}
