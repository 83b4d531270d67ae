/*
 * Drives the app's start through StartApp.launch against StandInServer, which is started once for
 * the class. The FreshInstall rule gives each test a new install, and the test may edit the
 * backend data files that install uses. Most tests launch twice to compare a first start with a
 * later one. Between launches a test edits the data or stored settings, then checks registration
 * and content version, a content difference against a whole offline package, the tutorial's
 * showing, the forced language, the sending of stored actions, and a start without network.
 */
package com.quadedor;

import android.content.Intent;
import android.view.View;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.views.TapCitiesNavigationDrawer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the app's start, each through the launcher activity as {@link StartApp}
 * runs it, against the app backend stand-in answering from a copy of its data that a test may
 * edit. Robolectric's default device is outside Spain (en-US), so the splash checks the content
 * version and offers the offline package; in Spain ("es-rES") it asks for the content difference.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class AppStartTest {

    // Each test gets its own FreshInstall; its edit method is what editData uses to change the
    // backend's data files.
    @Rule
    public final FreshInstall install = new FreshInstall();

    // Started once before any test of the class, since every launch reaches this server.
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /** Replaces the first match in one of the backend's data files, at least a second after the last content parse. */
    private void editData(String file, String regex, String replacement) throws Exception {
        // 1100 ms gives the required second after the last parse, with a margin.
        Thread.sleep(1100);
        install.edit(file, regex, replacement);
    }

    @Test
    public void firstStartRegistersDownloadsAndShowsTheTopCategories() throws Exception {
        MainActivity activity = StartApp.launch(new Intent()).get();

        // The first start must have stored a positive user id.
        assertTrue(SharedPreferencesManager.getInstance().getUserId(-1) > 0);
        // Version 3 matches the "lastVersion" value that the newer-version test later raises to 4.
        assertEquals(3, SharedPreferencesManager.getInstance().getLocalContentVersion());
        List<String> home = StartApp.texts(activity);
        assertTrue(home.toString(), home.containsAll(java.util.Arrays.asList("BEACHES", "CULTURE", "FOOD AND DRINK", "WHAT'S ON")));
        // MUSEUMS, reached under CULTURE in other tests, must not be listed among home's top
        // categories.
        assertFalse(home.contains("MUSEUMS"));
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void laterStartFetchesOnlyTheDifference() throws Exception {
        MainActivity activity = StartApp.launch(new Intent()).get();
        assertTrue(StartApp.texts(activity).contains("CULTURA"));
        CityContentManager.insertFavorite("101", activity);
        // The first update date is kept so that the second launch can be shown to have updated
        // again.
        String firstUpdate = SharedPreferencesManager.getInstance().getLastUpdateDate();

        // Category names are JSON text nested inside a string, so the regex matches the escaped
        // quotes around the Spanish label and changes only that name.
        editData("content.json", "\\\\\"Cultura\\\\\"", "\\\\\"Cultura y arte\\\\\"");
        activity = StartApp.launch(new Intent()).get();

        assertTrue(StartApp.texts(activity).toString(), StartApp.texts(activity).contains("CULTURA Y ARTE"));
        // A whole content would have reset the database, and the favourite with it.
        assertEquals(1, CityContentManager.getFavoritesPointsOfInterestCount(activity));
        // The dates are compared as strings, so the later update must sort after the first.
        assertTrue(SharedPreferencesManager.getInstance().getLastUpdateDate().compareTo(firstUpdate) > 0);
    }

    @Test
    public void newerServerVersionDownloadsTheOfflinePackage() throws Exception {
        StartApp.launch(new Intent());
        // Raising lastVersion above the locally stored 3 makes the next launch fetch the offline
        // package.
        editData("content.json", "\"lastVersion\":\\s*\"3\"", "\"lastVersion\": \"4\"");
        // A new top category (the package is parsed over the current content, so it adds).
        editData("content.json", "\"categories\": \\[", "\"categories\": [{\"id\": \"5\", \"slug\": \"novedades\", "
                + "\"parent_id\": \"0\", \"name\": \"{\\\\\"1\\\\\": \\\\\"Novedades\\\\\", \\\\\"2\\\\\": \\\\\"New places\\\\\"}\", "
                + "\"position\": \"5\", \"point_order\": \"1\", \"imageFile\": \"beaches.jpg\", \"iconFile\": \"beaches_icon.png\", "
                + "\"highlight_point_1\": \"null\", \"highlight_point_2\": \"null\", \"highlight_point_3\": \"null\", "
                + "\"show_gallery\": \"0\", \"hide_default_all\": \"0\", \"hide_map\": \"0\", \"enabled\": \"1\"}, ");

        MainActivity activity = StartApp.launch(new Intent()).get();

        // The local version follows the server's new lastVersion once the package is installed.
        assertEquals(4, SharedPreferencesManager.getInstance().getLocalContentVersion());
        // The added category's "New places" label shows uppercased on the English home, beside the
        // existing ones.
        assertTrue(StartApp.texts(activity).toString(), StartApp.texts(activity).contains("NEW PLACES"));
    }

    @Test
    public void tutorialShowsOnlyOnce() throws Exception {
        StartApp.launch(new Intent());
        assertNotNull(StartApp.lastTutorial);
        assertTrue(StartApp.lastTutorial.contains("Discover Mallorca with its guide"));

        // A second launch of the same install must leave StartApp.lastTutorial null.
        StartApp.launch(new Intent());
        assertNull(StartApp.lastTutorial);
    }

    @Test
    public void repeatableTutorialShowsAgain() throws Exception {
        // Once app.json marks the tutorial repeatable, both launches must show it.
        editData("app.json", "\"repeatable\":\\s*false", "\"repeatable\": true");
        StartApp.launch(new Intent());
        assertNotNull(StartApp.lastTutorial);

        StartApp.launch(new Intent());
        assertNotNull(StartApp.lastTutorial);
    }

    @Test
    public void tutorialActivityClosesIntoTheMainScreen() {
        // The activity is built alone through Robolectric, without StartApp, so only the close
        // button's handling is checked.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.imageButtonTutorialClose).performClick();

        // Closing must start MainActivity by class name and finish the tutorial.
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void chosenLanguageIsForcedAtStart() throws Exception {
        MainActivity activity = StartApp.launch(new Intent()).get();
        assertTrue(StartApp.texts(activity).contains("BEACHES"));

        // The language id is looked up by its code in the content database and stored as the
        // selection.
        SharedPreferencesManager.getInstance().setSelectedLanguageId(
                CityContentManager.getLanguageIdByCode("es", activity));
        activity = StartApp.launch(new Intent()).get();

        // The next launch must set the default Locale to Spanish, overriding the en-US device.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertTrue(StartApp.texts(activity).toString(), StartApp.texts(activity).contains("PLAYAS"));
    }

    @Test
    public void pendingActionsAreSentAtStart() throws Exception {
        MainActivity activity = StartApp.launch(new Intent()).get();
        int userId = SharedPreferencesManager.getInstance().getUserId(-1);
        // nanoTime makes this text distinct from anything earlier tests sent to the same running
        // server.
        String text = "pending " + System.nanoTime();
        // storeAction queues a JSON array holding one action for this user in the local database,
        // as the count of 1 confirms.
        new ActionSender(activity).storeAction(userId, "[{\"latitude\":39.57,\"longitude\":2.65,"
                + "\"date_add\":\"2026-12-12 10:00:00.000+0000\",\"type\":2,\"details\":{\"2\":\"" + text + "\"}}]");
        assertEquals(1, CityContentManager.getActions(activity).size());

        StartApp.launch(new Intent());

        // The "\A" delimiter makes Scanner return the whole response as one token: the server's
        // record of the posted actions.
        String received = new java.util.Scanner(new java.net.URL(StandInServer.baseUrl() + "/app/actions").openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        // The posted body must carry this user's id as a string and the unique text.
        assertTrue(received, received.contains("\"userId\":\"" + userId + "\"") && received.contains(text));
        // After the start has sent them, the local action queue must be empty.
        assertTrue(CityContentManager.getActions(activity).isEmpty());
    }

    @Test
    public void drawerOpensFromHomeAndBackLeavesTheApp() throws Exception {
        MainActivity activity = StartApp.launch(new Intent()).get();
        TapCitiesNavigationDrawer drawer = (TapCitiesNavigationDrawer) activity.findViewById(R.id.navigationDrawer);
        View menuButton = activity.findViewById(R.id.imageButtonTopIcon);

        // The top icon opens the drawer; idle gives it time to open before the check.
        menuButton.performClick();
        StartApp.idle(1000);
        assertTrue(drawer.isDrawerOpen());

        // The first back only closes the drawer, and only the second back finishes the activity.
        activity.onBackPressed();
        StartApp.idle(1000);
        assertFalse(drawer.isDrawerOpen());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheAppStartsWithItsContent() throws Exception {
        StartApp.launch(new Intent());
        // Stopping the server after one launch leaves the content installed by that launch as the
        // only source for the next.
        StandInServer.stop();

        MainActivity activity = StartApp.launch(new Intent()).get();

        assertTrue(StartApp.texts(activity).toString(), StartApp.texts(activity).contains("BEACHES"));
    }
}
