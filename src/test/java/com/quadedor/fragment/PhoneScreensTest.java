/*
 * Walks the phone's screens of a new install, each test starting from StartApp.launchNewInstall,
 * with StandInServer started once for the class. Helpers read the screen through StartApp: the
 * title as the activity's last text, search results from their layout, the URL a WebView fragment
 * last loaded, and the last activity started as Robolectric records it. Navigation goes by tapping
 * texts, clicking view ids and pressing back. StartApp.settle follows most steps, so the screen
 * has updated before it is checked.
 */
package com.quadedor.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.MainActivity;
import com.quadedor.PromoActivity;
import com.quadedor.R;
import com.quadedor.StartApp;
import com.quadedor.booking.BookingActivity;
import com.quadedor.database.CityContentManager;
import com.quadedor.util.views.TapCitiesNavigationDrawer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's screens as a new user meets them, each job from the app that the start
 * command starts, over the stand-in's content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class PhoneScreensTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /** The last activity the app started since the last call, or null. */
    private static Intent lastStarted(MainActivity activity) {
        // Drains Robolectric's queue of started intents and keeps only the newest, so a later call
        // sees only starts made after this one.
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private static void back(MainActivity activity) throws InterruptedException {
        activity.onBackPressed();
        StartApp.settle(activity);
    }

    private static String title(MainActivity activity) {
        // Relies on the title being the last text in the order that StartApp.texts returns.
        return StartApp.texts(activity).get(StartApp.texts(activity).size() - 1);
    }

    private static void search(MainActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(text);
        StartApp.settle(activity);
    }

    private static List<String> searchResults(MainActivity activity) {
        return StartApp.visibleTexts(activity.findViewById(R.id.linearLayoutSearchResults));
    }

    private static String loadedUrl(MainActivity activity, String fragmentTag) {
        // The fragment is found by tag in the navigation fragment's child manager and its view is
        // cast to WebView, so the tag must name a fragment whose view is a WebView.
        View view = activity.navigationFragment.getChildFragmentManager().findFragmentByTag(fragmentTag).getView();
        return shadowOf((WebView) view).getLastLoadedUrl();
    }

    @Test
    public void homeRowsAndButtons() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("2 available promotions", "BEACHES", "CULTURE",
                "FOOD AND DRINK", "WHAT'S ON", "SEARCH", "FAVOURITES", "MEDICAL HELP", "MEMBER CARD")));

        // On home, imageButtonBack shows the search layout, which the search steps below rely on.
        activity.findViewById(R.id.imageButtonBack).performClick();
        StartApp.settle(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSearch).getVisibility());
        back(activity);
        StartApp.tap(activity, "FAVOURITES");
        assertEquals("Favorites", title(activity));
        back(activity);
        StartApp.tap(activity, "SEARCH");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSearch).getVisibility());
        back(activity);
        // The top icon opens the navigation drawer.
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.settle(activity);
        assertTrue(((TapCitiesNavigationDrawer) activity.findViewById(R.id.navigationDrawer)).isDrawerOpen());
    }

    @Test
    public void promotionOpensItsPointAndPromo() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "2 available promotions");
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("10% OFF", "2 FOR 1 ON TUESDAYS")));

        StartApp.tap(activity, "2 FOR 1 ON TUESDAYS");

        // Tapping a promotion opens its point's page and also starts PromoActivity, which
        // lastStarted picks over any earlier start.
        assertTrue(StartApp.texts(activity).contains("MIRÓ MALLORCA FOUNDATION"));
        Intent promo = lastStarted(activity);
        assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
    }

    @Test
    public void promotionsLeftBeforeTheirRowsAreBuilt() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        // The latch blocks the AsyncTask serial executor, so tasks queued while promotions open
        // wait until the screen has been left.
        CountDownLatch left = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        StartApp.tap(activity, "2 available promotions");
        back(activity);
        // Any thread's uncaught exception ends the app
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler collects uncaught exceptions from any thread instead of ending the
        // run; finally restores the original for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            // Releasing the latch lets the held tasks run. The serial executor runs tasks in
            // order, so the marker task counts down only after every earlier one has finished; the
            // test waits up to 15 seconds for it.
            left.countDown();
            CountDownLatch rowTasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(rowTasksDone::countDown);
            assertTrue(rowTasksDone.await(15, TimeUnit.SECONDS));
            StartApp.settle(activity);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        // None of the held tasks may have crashed, and home must still show the promotions row.
        assertEquals(Collections.emptyList(), crashes);
        assertTrue(StartApp.texts(activity).contains("2 available promotions"));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        // Each pair holds the drawer text to tap and the title expected after it; the first
        // element doubles as the assertion message.
        String[][] items = {{"PROMOTIONS", "Promotions"}, {"SETTINGS", "Settings"}, {"FAVORITES (0)", "Favorites"},
                {"360° PHOTOS", "360° photos"}, {"MALLORCA WIFI", "MALLORCA WIFI"}};
        // Items are tapped in turn without pressing back, so each screen opens over the previous
        // one.
        for (String[] item : items) {
            StartApp.tap(activity, item[0]);
            assertEquals(item[0], item[1], title(activity));
        }
        // a screen opens again over another that lies on it
        StartApp.tap(activity, "SETTINGS");
        StartApp.tap(activity, "FAVORITES (0)");
        StartApp.tap(activity, "SETTINGS");
        assertEquals("Settings", title(activity));
        StartApp.tap(activity, "MY BOOKINGS");
        assertEquals("My bookings", title(activity));
        StartApp.tap(activity, "TUTORIAL");
        // The tutorial is checked by its text rather than by a title.
        assertTrue(StartApp.texts(activity).contains("Discover Mallorca with its guide"));
    }

    @Test
    public void categorySubmenuListPagesGalleryAndRoute() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "CULTURE");
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("MUSEUMS", "WALKING TOURS")));

        StartApp.tap(activity, "MUSEUMS");
        StartApp.waitFor(activity.getWindow().getDecorView(), "PELAIRES GALLERY");
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.linearLayoutListPoi);
        // The list shows 20 rows first; scrolling to the bottom of the scroll view's child brings
        // the total to 24.
        assertEquals(20, rows.getChildCount());
        ScrollView list = (ScrollView) activity.findViewById(R.id.customScrollView);
        list.scrollTo(0, list.getChildAt(0).getHeight());
        StartApp.waitFor(activity.getWindow().getDecorView(), "SPANISH VILLAGE");
        assertEquals(24, rows.getChildCount());

        // The subcategory control opens the filter, and choosing the route narrows the list;
        // waitUntil polls until the count is 2 instead of checking once.
        activity.findViewById(R.id.relativeLayoutSubcategory).performClick();
        StartApp.tap(activity, "Old town walk");
        assertTrue(StartApp.waitUntil(() -> rows.getChildCount() == 2));
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("ES BALUARD MUSEUM", "MALLORCA CATHEDRAL")));

        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.settle(activity);
        // The top icon here shows the gallery, whose texts carry the points' names in mixed case.
        assertTrue(StartApp.visibleTexts(activity.findViewById(R.id.frameLayoutGallery)).containsAll(
                Arrays.asList("Es Baluard Museum", "Mallorca Cathedral")));
    }

    @Test
    public void pointPageLinksFavouriteSharePromoAndBooking() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        activity.findViewById(R.id.imageButtonBack).performClick();
        // Search is reached through imageButtonBack on home, and the point is opened from its
        // result.
        search(activity, "baluard");
        StartApp.tap(activity, "Es Baluard Museum");
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("Plaça Porta de Santa Catalina 10, Palma",
                "+34 971 000 001", "info@esbaluard.example", "Website", "Facebook", "Twitter")));
        ViewGroup prices = (ViewGroup) activity.findViewById(R.id.linearLayoutPriceRate);
        assertEquals(4, prices.getChildCount());

        StartApp.tap(activity, "Twitter");
        // Each social link starts an intent carrying its URL; the Twitter row's address is
        // checked.
        assertEquals("https://twitter.com/esbaluard.example", lastStarted(activity).getDataString());
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.tap(activity, "Share");
        // Share starts an intent whose EXTRA_INTENT carries the share intent, and the point's name
        // must be in its text.
        Intent share = lastStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Es Baluard Museum"));
        activity.findViewById(R.id.imageButtonFavorite).performClick();
        // Favouriting stores the point's id, 201, in the content database.
        assertEquals(Arrays.asList("201"), CityContentManager.getFavoritesPointsOfInterestIds(activity));

        back(activity);
        activity.findViewById(R.id.imageButtonBack).performClick();
        search(activity, "joan");
        StartApp.tap(activity, "Ca'n Joan restaurant");
        // This point's promo button starts PromoActivity and its booking row starts
        // BookingActivity.
        activity.findViewById(R.id.imageButtonPromo).performClick();
        assertEquals(PromoActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.relativeLayoutBooking).performClick();
        assertEquals(BookingActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
    }

    @Test
    public void urlCategoryShowsItsPageAndAPdfLinkItsDocument() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "CULTURE");
        StartApp.tap(activity, "WALKING TOURS");
        // A category with a URL opens a WebViewFragment on that address instead of a list.
        assertEquals("http://www.palma.example/rutas/", loadedUrl(activity, "WebViewFragment"));

        back(activity);
        StartApp.tap(activity, "MUSEUMS");
        StartApp.tap(activity, "MALLORCA CATHEDRAL");
        StartApp.tap(activity, "See document");
        // The document's address appears Uri-encoded at the end of the URL the PDF fragment
        // loaded.
        assertTrue(loadedUrl(activity, "PDFFragment").endsWith(
                android.net.Uri.encode("http://www.catedraldemallorca.example/plano.pdf")));
    }

    @Test
    public void searchFromThreeLettersAndInASearchableCategory() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        activity.findViewById(R.id.imageButtonBack).performClick();
        // Two letters give no results; three letters list every name containing "bal", in the
        // order shown.
        search(activity, "ba");
        assertTrue(searchResults(activity).isEmpty());
        search(activity, "bal");
        assertEquals(Arrays.asList("Es Baluard Museum", "Casal Balaguer"), searchResults(activity));
        back(activity);

        StartApp.tap(activity, "FOOD AND DRINK");
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.settle(activity);
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        // Inside FOOD AND DRINK the search is limited to that category: "joa" finds its
        // restaurant, while "bal", which matched museums from home, finds nothing.
        search(activity, "joa");
        assertEquals(Arrays.asList("Ca'n Joan restaurant"), searchResults(activity));
        search(activity, "bal");
        assertTrue(searchResults(activity).isEmpty());
    }

    @Test
    public void backWalksEachStepToHome() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "CULTURE");
        StartApp.tap(activity, "MUSEUMS");
        StartApp.tap(activity, "ES BALUARD MUSEUM");

        // Each back goes up one level, from the point to the MUSEUMS list, then to the Culture
        // submenu, then home; the last one must not finish the activity.
        back(activity);
        assertEquals("MUSEUMS", title(activity));
        back(activity);
        assertEquals("Culture", title(activity));
        back(activity);
        assertTrue(StartApp.texts(activity).contains("BEACHES"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsRowsReadTheirLabels() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();

        StartApp.tap(activity, "SETTINGS");

        // Every settings row must show its label, including both distance units.
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("Languages", "Notifications", "Metric system",
                "Kilometers", "Miles", "Rate the app", "Contact", "Guides near you", "Highlighted guides")));
    }
}
