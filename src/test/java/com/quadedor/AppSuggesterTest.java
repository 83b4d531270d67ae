package com.quadedor;

import android.content.Intent;
import android.view.ViewGroup;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.manager.SharedPreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nearby-apps suggester: the splash stores the city-guide apps that the backend offers, and
 * MainActivity shows them at the first session it counts (the start after the one that offers
 * notifications), then every third, nearest first from the guide's starting point (Palma), until
 * the user says not to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class AppSuggesterTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /** Starts the app; the suggester it opened, or null. */
    private static Intent startAndFindSuggester() throws Exception {
        MainActivity main = StartApp.launch(new Intent()).get();
        // The main activity may start several activities; drain them all and keep only the
        // suggester.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (AppSuggesterActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void theSuggesterListsTheNearAndOtherAppsOpensTheirStorePageAndCanBeTurnedOff() throws Exception {
        StartApp.freshInstall();
        // The first start is the one that offers notifications and counts no session, so no
        // suggester yet.
        assertNull(startAndFindSuggester());
        AppSuggesterActivity suggester = Robolectric.buildActivity(AppSuggesterActivity.class,
                startAndFindSuggester()).setup().get();

        ViewGroup near = (ViewGroup) suggester.findViewById(R.id.linearLayoutNearCityGuides);
        // Near apps are listed nearest first from Palma, after their own list of other apps.
        assertEquals(Arrays.asList("Ibiza WiFi", "Menorca WiFi", "Barcelona WiFi"), StartApp.visibleTexts(near));
        assertEquals(Arrays.asList("Valencia WiFi", "Madrid WiFi"),
                StartApp.visibleTexts(suggester.findViewById(R.id.linearLayoutOtherCityGuides)));
        near.getChildAt(0).performClick();
        Intent store = shadowOf(suggester).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The tap opens the store page of the app's package.
        assertEquals("https://play.google.com/store/apps/details?id=com.company.example.ibiza", store.getDataString());

        suggester.findViewById(R.id.buttonNotAgain).performClick();
        // as after two more sessions: the next one would show it again
        SharedPreferencesManager.getInstance().setSessionCountSuggester(2);
        // The session count would show the suggester now; only "not again" keeps it away.
        assertNull(startAndFindSuggester());
    }
}
