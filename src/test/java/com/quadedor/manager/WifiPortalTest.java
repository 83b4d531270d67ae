/*
 * Simulates the device joining a Wi-Fi network under Robolectric and checks the app's free Wi-Fi
 * dialogs and the portal registration that StandInServer records. joinWifi fills the Wi-Fi and
 * connectivity shadows first and sends the connectivity broadcast last, so the app's receiver
 * reads a state that is already in place. Dialogs are found by their visible text among every
 * dialog shown so far. Registrations are read back from the server to show what was or wasn't
 * sent. Each test starts from a new install, so the first-time offer can appear again.
 */
package com.quadedor.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The free Wi-Fi in the app as {@link StartApp} starts it: the device joins a network
 * as the system tells it (Robolectric's Wi-Fi and connectivity shadows, then the connectivity
 * broadcast); on an SSID that the app backend lists (data/app.json) the app offers the portal
 * login, which goes through the stand-in's splash portal (SplashPortal).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class WifiPortalTest {

    // The text names the SSID. The last test looks for the same wording with another network's
    // name.
    private static final String FIRST = "Looking for the Wi-Fi network Mallorca-Free-WiFi…";

    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void start() throws Exception {
        activity = StartApp.launchNewInstall();
    }

    /** The device is now connected to the Wi-Fi network with that name. */
    private void joinWifi(String ssid) throws InterruptedException {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, the form WifiInfo reports for UTF-8 network names.
        shadowOf(wifiInfo).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // A connected, available Wi-Fi network is made active before the broadcast, so the app
        // finds it when it asks ConnectivityManager.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The same NetworkInfo also travels in the broadcast's extra.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        StartApp.idle(1000);
    }

    /** A showing dialog that shows the text, or null. */
    private static Dialog showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shadow's list of shown dialogs, hence the isShowing
            // check.
            if (dialog.isShowing() && StartApp.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Waits a bounded time for a showing dialog that shows the text; null if none does. */
    private static Dialog dialogShowing(String text) throws InterruptedException {
        // Looks again after the wait, so a timeout yields null for the caller to assert on.
        StartApp.waitUntil(() -> showing(text) != null);
        return showing(text);
    }

    private static String registrations() throws IOException {
        // The server returns the registrations it received, read whole through the \A delimiter.
        return new Scanner(new URL(StandInServer.baseUrl() + "/portal/meraki/registration").openStream(), "UTF-8")
                .useDelimiter("\\A").next();
    }

    @Test
    public void firstTimeOnTheConfiguredSsidTheAppOffersTheFreeWifi() throws Exception {
        joinWifi("Mallorca-Free-WiFi");
        AlertDialog first = (AlertDialog) dialogShowing(FIRST);
        // The neutral button dismisses the offer. Joining again in the same install must not bring
        // it back, so the offer appears only the first time.
        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StartApp.idle(500);
        assertFalse(first.isShowing());

        joinWifi("Mallorca-Free-WiFi");
        assertNull(showing(FIRST));
    }

    @Test
    public void portalLoginReachesTheStandInAndConnects() throws Exception {
        joinWifi("Mallorca-Free-WiFi");
        Dialog first = dialogShowing(FIRST);
        // Tapping the description text, not a dialog button, starts the portal login.
        first.findViewById(R.id.textViewDialogMerakiFirstDescription).performClick();

        assertNotNull(dialogShowing("You are now connected to the free Wi-Fi."));
        // The portal's session cookie must be kept in the app's preferences after login.
        assertTrue(SharedPreferencesManager.getInstance().getMerakiCookie().startsWith("p_splash_session="));
        String registrations = registrations();
        // The registration carries the device's MAC address as Robolectric reports it, and "1" in
        // the SSID field rather than the network's name.
        assertTrue(registrations, registrations.contains("\"appbundle_merakiuser[macAddr]\":\"02:00:7f:00:00:01\"")
                && registrations.contains("\"appbundle_merakiuser[ssid]\":\"1\""));
    }

    @Test
    public void onAnotherNetworkNothingHappens() throws Exception {
        // Taken first, so the check at the end shows no new registration arrived, whatever earlier
        // tests sent.
        String before = registrations();
        joinWifi("Cafe-Guest");

        assertNull(showing("Looking for the Wi-Fi network Cafe-Guest…"));
        assertNull(showing("Free Wi-Fi"));
        assertEquals(before, registrations());
    }
}
