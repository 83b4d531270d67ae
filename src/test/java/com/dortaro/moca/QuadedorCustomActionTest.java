package com.dortaro.moca;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dortaro.moca.drivers.alt.BeaconRadio;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.SplashActivity;
import com.quadedor.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's side of MOCA actions, with Quadedor as the application: a custom action becomes the
 * app's notification, which opens the resource it names through SplashActivity and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class QuadedorCustomActionTest extends SdkRig {

    @After
    public void tearDown() {
        // Otherwise the placed beacon would stay on the radio for later tests in the same JVM.
        BeaconRadio.clear();
    }

    @Test
    public void aPlacedBeaconsCustomActionBecomesANotificationThatOpensItsResource() throws Exception {
        StartApp.freshInstall();
        // the app started the SDK on a device with BLE, with itself as the action listener (Quadedor.setupMoca)
        Application app = app();
        // Beacons are synced before one is placed, so the ranged beacon can be matched to a known
        // one.
        SdkRig.await("proximity data", () -> !MOCA.getProximityService().getBeacons().isEmpty());

        BeaconRadio.placeBeacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 100, 2, 3.0);   // the Nave, Near
        // Two seconds of main-looper time let the posted ranging work run and the action fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts this notification under id 100.
        Notification welcome = shadowOf(nm).getNotification(100);
        assertEquals("Welcome to Palma Cathedral", String.valueOf(welcome.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent is what a tap would send. Checking its target, action and extras tests
        // the deep link without tapping.
        Intent open = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.appcadia.DEEP_LINKING", open.getAction());
        assertEquals("resource", open.getStringExtra("type"));
        assertEquals("202", open.getStringExtra("id"));

        // tapping it starts the app, which opens the cathedral over home
        MainActivity main = StartApp.launch(open).get();
        // The texts under the navigation frame are matched. On failure the message lists
        // everything that was visible.
        List<String> texts = StartApp.visibleTexts(main.findViewById(R.id.frameLayoutNavigation));
        assertTrue(texts.toString(), texts.contains("MALLORCA CATHEDRAL"));
    }
}
