package com.quadedor.fragment;

import android.content.Intent;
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
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's screens as a new user meets them (issue 9), each job from the app that the start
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
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private static void back(MainActivity activity) throws InterruptedException {
        activity.onBackPressed();
        PhoneScreens.settle(activity);
    }

    private static String title(MainActivity activity) {
        return PhoneScreens.texts(activity).get(PhoneScreens.texts(activity).size() - 1);
    }

    private static void search(MainActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(text);
        PhoneScreens.settle(activity);
    }

    private static List<String> searchResults(MainActivity activity) {
        return StartApp.visibleTexts(activity.findViewById(R.id.linearLayoutSearchResults));
    }

    private static String loadedUrl(MainActivity activity, String fragmentTag) {
        View view = activity.navigationFragment.getChildFragmentManager().findFragmentByTag(fragmentTag).getView();
        return shadowOf((WebView) view).getLastLoadedUrl();
    }

    @Test
    public void homeRowsAndButtons() throws Exception {
        MainActivity activity = PhoneScreens.start();
        assertTrue(PhoneScreens.texts(activity).containsAll(Arrays.asList("2 available promotions", "BEACHES", "CULTURE",
                "FOOD AND DRINK", "WHAT'S ON", "SEARCH", "FAVOURITES", "MEDICAL HELP", "MEMBER CARD")));

        activity.findViewById(R.id.imageButtonBack).performClick();
        PhoneScreens.settle(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSearch).getVisibility());
        back(activity);
        PhoneScreens.tap(activity, "FAVOURITES");
        assertEquals("Favorites", title(activity));
        back(activity);
        PhoneScreens.tap(activity, "SEARCH");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSearch).getVisibility());
        back(activity);
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        PhoneScreens.settle(activity);
        assertTrue(((TapCitiesNavigationDrawer) activity.findViewById(R.id.navigationDrawer)).isDrawerOpen());
    }

    @Test
    public void promotionOpensItsPointAndPromo() throws Exception {
        MainActivity activity = PhoneScreens.start();
        PhoneScreens.tap(activity, "2 available promotions");
        assertTrue(PhoneScreens.texts(activity).containsAll(Arrays.asList("10% OFF", "2 FOR 1 ON TUESDAYS")));

        PhoneScreens.tap(activity, "2 FOR 1 ON TUESDAYS");

        assertTrue(PhoneScreens.texts(activity).contains("MIRÓ MALLORCA FOUNDATION"));
        Intent promo = lastStarted(activity);
        assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        MainActivity activity = PhoneScreens.start();
        String[][] items = {{"PROMOTIONS", "Promotions"}, {"SETTINGS", "Settings"}, {"FAVORITES (0)", "Favorites"},
                {"360° PHOTOS", "360° photos"}, {"MALLORCA WIFI", "MALLORCA WIFI"}};
        for (String[] item : items) {
            PhoneScreens.tap(activity, item[0]);
            assertEquals(item[0], item[1], title(activity));
        }
        PhoneScreens.tap(activity, "MY BOOKINGS");
        assertEquals("My bookings", title(activity));
        PhoneScreens.tap(activity, "TUTORIAL");
        assertTrue(PhoneScreens.texts(activity).contains("Discover Mallorca with its guide"));
    }

    @Test
    public void categorySubmenuListPagesGalleryAndRoute() throws Exception {
        MainActivity activity = PhoneScreens.start();
        PhoneScreens.tap(activity, "CULTURE");
        assertTrue(PhoneScreens.texts(activity).containsAll(Arrays.asList("MUSEUMS", "WALKING TOURS")));

        PhoneScreens.tap(activity, "MUSEUMS");
        assertNotNull(PhoneScreens.waitFor(activity, "PELAIRES GALLERY"));
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.linearLayoutListPoi);
        assertEquals(20, rows.getChildCount());
        ScrollView list = (ScrollView) activity.findViewById(R.id.customScrollView);
        list.scrollTo(0, list.getChildAt(0).getHeight());
        assertNotNull(PhoneScreens.waitFor(activity, "SPANISH VILLAGE"));
        assertEquals(24, rows.getChildCount());

        activity.findViewById(R.id.relativeLayoutSubcategory).performClick();
        PhoneScreens.tap(activity, "Old town walk");
        assertTrue(PhoneScreens.waitUntil(() -> rows.getChildCount() == 2));
        assertTrue(PhoneScreens.texts(activity).containsAll(Arrays.asList("ES BALUARD MUSEUM", "MALLORCA CATHEDRAL")));

        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        PhoneScreens.settle(activity);
        assertTrue(StartApp.visibleTexts(activity.findViewById(R.id.frameLayoutGallery)).containsAll(
                Arrays.asList("Es Baluard Museum", "Mallorca Cathedral")));
    }

    @Test
    public void pointPageLinksFavouriteSharePromoAndBooking() throws Exception {
        MainActivity activity = PhoneScreens.start();
        activity.findViewById(R.id.imageButtonBack).performClick();
        search(activity, "baluard");
        PhoneScreens.tap(activity, "Es Baluard Museum");
        assertTrue(PhoneScreens.texts(activity).containsAll(Arrays.asList("Plaça Porta de Santa Catalina 10, Palma",
                "+34 971 000 001", "info@esbaluard.example", "Website", "Facebook", "Twitter")));
        ViewGroup prices = (ViewGroup) activity.findViewById(R.id.linearLayoutPriceRate);
        assertEquals(4, prices.getChildCount());

        PhoneScreens.tap(activity, "Twitter");
        assertEquals("https://twitter.com/esbaluard.example", lastStarted(activity).getDataString());
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        PhoneScreens.tap(activity, "Share");
        Intent share = lastStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Es Baluard Museum"));
        activity.findViewById(R.id.imageButtonFavorite).performClick();
        assertEquals(Arrays.asList("201"), CityContentManager.getFavoritesPointsOfInterestIds(activity));

        back(activity);
        activity.findViewById(R.id.imageButtonBack).performClick();
        search(activity, "joan");
        PhoneScreens.tap(activity, "Ca'n Joan restaurant");
        activity.findViewById(R.id.imageButtonPromo).performClick();
        assertEquals(PromoActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.relativeLayoutBooking).performClick();
        assertEquals(BookingActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
    }

    @Test
    public void urlCategoryShowsItsPageAndAPdfLinkItsDocument() throws Exception {
        MainActivity activity = PhoneScreens.start();
        PhoneScreens.tap(activity, "CULTURE");
        PhoneScreens.tap(activity, "WALKING TOURS");
        assertEquals("http://www.palma.example/rutas/", loadedUrl(activity, "WebViewFragment"));

        back(activity);
        PhoneScreens.tap(activity, "MUSEUMS");
        PhoneScreens.tap(activity, "MALLORCA CATHEDRAL");
        PhoneScreens.tap(activity, "See document");
        assertTrue(loadedUrl(activity, "PDFFragment").endsWith(
                android.net.Uri.encode("http://www.catedraldemallorca.example/plano.pdf")));
    }

    @Test
    public void searchFromThreeLettersAndInASearchableCategory() throws Exception {
        MainActivity activity = PhoneScreens.start();
        activity.findViewById(R.id.imageButtonBack).performClick();
        search(activity, "ba");
        assertTrue(searchResults(activity).isEmpty());
        search(activity, "bal");
        assertEquals(Arrays.asList("Es Baluard Museum", "Casal Balaguer"), searchResults(activity));
        back(activity);

        PhoneScreens.tap(activity, "FOOD AND DRINK");
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        PhoneScreens.settle(activity);
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        search(activity, "joa");
        assertEquals(Arrays.asList("Ca'n Joan restaurant"), searchResults(activity));
        search(activity, "bal");
        assertTrue(searchResults(activity).isEmpty());
    }

    @Test
    public void backWalksEachStepToHome() throws Exception {
        MainActivity activity = PhoneScreens.start();
        PhoneScreens.tap(activity, "CULTURE");
        PhoneScreens.tap(activity, "MUSEUMS");
        PhoneScreens.tap(activity, "ES BALUARD MUSEUM");

        back(activity);
        assertEquals("MUSEUMS", title(activity));
        back(activity);
        assertEquals("Culture", title(activity));
        back(activity);
        assertTrue(PhoneScreens.texts(activity).contains("BEACHES"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsRowsReadTheirLabels() throws Exception {
        MainActivity activity = PhoneScreens.start();

        PhoneScreens.tap(activity, "SETTINGS");

        assertTrue(PhoneScreens.texts(activity).containsAll(Arrays.asList("Languages", "Notifications", "Metric system",
                "Kilometers", "Miles", "Rate the app", "Contact", "Guides near you", "Highlighted guides")));
    }
}
