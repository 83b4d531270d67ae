/*
 * Drives the app's tablet layout (smallest width 600dp) under Robolectric, one test per screen or
 * flow, each on a new FreshInstall with StandInServer started once for the class. Each test
 * launches MainActivity through StartApp and reaches screens by tapping home rows, drawer items,
 * picker rows and cells. It then asserts on lists of visible texts. The helpers find every view
 * through the fragment on top of the navigation, so they must run only after launch has set
 * activity. Waits are either await on a condition or a fixed idle of a few hundred milliseconds.
 */
package com.quadedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaro.moca.ShadowPlayServices;
import com.google.android.gms.maps.model.LatLng;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.fragment.TabletNavigationFragment;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.quadedor.StartApp.await;
import static com.quadedor.StartApp.content;
import static com.quadedor.StartApp.openDrawerItem;
import static com.quadedor.StartApp.openHomeRow;
import static com.quadedor.StartApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet screens, on a tablet configuration of the app as {@link StartApp} starts
 * it: home, a category (sub-category picker, map, strip of cells, a point's two-column page), a
 * route, a linked point, back, search, favourites, promotions, 360° photos, the gallery and the
 * agenda's events. A point's page animates its promotion button for ever, so the tests idle for
 * bounded times only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp", shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class TabletScreensTest {

    // Set by launch in each test; every helper reaches the navigation and its views through it, so
    // none may be called before launch.
    private MainActivity activity;

    // Runs once before any test of the class, so the server is up before the first launch.
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    // As a JUnit rule a new FreshInstall wraps each test; the agenda test edits a file through it
    // before it launches.
    @Rule
    public final FreshInstall install = new FreshInstall();

    // helpers

    private void launch(Intent intent) throws InterruptedException {
        // Blocks on the launch's result, so activity is ready once this returns.
        activity = StartApp.launch(intent).get();
    }

    /** Waits until the strip of cells shows exactly these points. */
    private void awaitCells(String... names) throws Exception {
        List<String> expected = Arrays.asList(names);
        try {
            // Polls until the names equal the list in order and in count, so an extra, missing or
            // reordered cell keeps it waiting; no names waits for a strip with no named cells.
            await("the cells " + expected, () -> expected.equals(cellNames()));
        } catch (AssertionError e) {
            // Reads the strip again after the wait failed and adds it to the message, so the
            // failure shows what was there instead.
            throw new AssertionError(e.getMessage() + "; the strip shows " + cellNames());
        }
    }

    private List<String> cellNames() {
        List<String> names = new ArrayList<>();
        // Looked up on the top screen at each call, so the names follow whichever screen the
        // navigation shows now.
        ViewGroup strip = (ViewGroup) screen().findViewById(R.id.linearLayoutPointsOfInterest);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View name = strip.getChildAt(i).findViewById(R.id.textViewName);
            // Only children that hold a name view count, so the list can be shorter than
            // getChildCount.
            if (name != null) {
                names.add(((TextView) name).getText().toString());
            }
        }
        return names;
    }

    /** The view of the screen on top of the navigation. */
    private View screen() {
        // Resolved at call time, so after a screen change the same helpers reach the new screen.
        return activity.navigationFragment.currentFragment.getView();
    }

    /** Opens the screen's picker and taps the row of that name. */
    private void pick(String row) throws Exception {
        screen().findViewById(R.id.relativeLayoutSubcategory).performClick();
        // Gives the picker half a second to open before its rows are tapped.
        StartApp.idle(500);
        tap(screen().findViewById(R.id.scrollViewSubcategories), row);
    }

    /** Taps a cell of the strip and waits for the pages of points over the screen. */
    private View openCell(String name) throws Exception {
        tap(screen().findViewById(R.id.linearLayoutPointsOfInterest), name);
        // The pages frame belongs to the screen and only becomes shown after the tap, so isShown
        // marks the page as ready.
        await("the pages", () -> screen().findViewById(R.id.frameLayoutViewPager).isShown());
        return page();
    }

    /** The page of a point that the pages show. */
    private View page() {
        // The ViewPager is found inside the pages frame by a fixed numeric id rather than a
        // resource id.
        return current((ViewPager) screen().findViewById(R.id.frameLayoutViewPager).findViewById(123454321));
    }

    /** The current page of a pager (where its scrolling ends). */
    private static View current(ViewPager pager) {
        // Asks the adapter for the item at the current index and takes its view; the cast means
        // the adapter must hand out Fragments.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    // the jobs

    @Test
    public void homeShowsTheMainMenu() throws Exception {
        launch(new Intent());
        assertTrue(activity.navigationFragment instanceof TabletNavigationFragment);
        // Compares the whole visible list in order, so any added, removed or reordered row on home
        // fails the test.
        assertEquals(Arrays.asList("2 available promotions", "BEACHES", "CULTURE", "FOOD AND DRINK", "WHAT'S ON",
                "SEARCH", "FAVOURITES", "MEDICAL HELP", "MEMBER CARD"), StartApp.visibleTexts(content(activity)));
    }

    @Test
    public void aCategoryWithItsPickerMapStripAndAPointsPage() throws Exception {
        launch(new Intent());
        openHomeRow(activity, "BEACHES");
        awaitCells("CALA MAJOR", "CAN PERE ANTONI BEACH");
        assertTrue(StartApp.visibleTexts(screen()).contains("Filter results"));

        // the picker narrows the strip to a sub-category
        pick("Coves");
        // Coves keeps one of the two beaches.
        awaitCells("CALA MAJOR");
        assertFalse(screen().findViewById(R.id.scrollViewSubcategories).isShown());

        // its pin on the map selects its cell
        PointOfInterest calaMajor = CityContentManager.getPointOfInterestById("102", activity);
        // The cast to the tablet category fragment holds only while a category screen is on top.
        GoogleMapFragment map = ((TabletCategoryFragment) activity.navigationFragment.currentFragment).googleMapFragment;
        // Projects the point's coordinates to pixels, so the touch lands on its pin whatever the
        // map's camera.
        Point pin = map.getMap().getProjection().toScreenLocation(
                new LatLng(calaMajor.getLatitude(), calaMajor.getLongitude()));
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot make a tap, placed 5 pixels above the
        // projected point.
        map.getView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
        map.getView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
        StartApp.idle(500);
        ViewGroup strip = (ViewGroup) screen().findViewById(R.id.linearLayoutPointsOfInterest);
        // Checks the frame of the strip's child at index 1, so the strip's child order decides
        // which child this tests.
        assertTrue(strip.getChildAt(1).findViewById(R.id.imageViewFrame).isSelected());

        // the cell opens the point's page: photo and links on the left, its text on the right
        View page = openCell("CALA MAJOR");
        // The two columns are read apart, so a text in the wrong column fails.
        List<String> left = StartApp.visibleTexts(page.findViewById(R.id.scrollViewLeft));
        List<String> right = StartApp.visibleTexts(page.findViewById(R.id.scrollViewRight));
        assertTrue(left.toString(), left.contains("Cala Major, Palma"));
        assertTrue(right.toString(), right.containsAll(Arrays.asList("CALA MAJOR", "Coves")));

        page.findViewById(R.id.imageButtonShare).performClick();
        // Share starts a chooser; the shared text sits inside the chooser's wrapped intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the start of the shared link is checked.
        assertTrue(shared, shared.contains("http://mallorcawifi.quadedor.example/l/calas/"));

        page.findViewById(R.id.imageButtonClose).performClick();
        // After Close the pages must be hidden and the strip shown again.
        StartApp.idle(500);
        assertFalse(screen().findViewById(R.id.frameLayoutViewPager).isShown());
        assertTrue(screen().findViewById(R.id.linearLayoutPointsOfInterest).isShown());
    }

    @Test
    public void aRouteListsItsPoints() throws Exception {
        launch(new Intent());
        openHomeRow(activity, "CULTURE");
        tap(content(activity), "MUSEUMS");
        // The count, not the names, is awaited: 24 cells before the picker narrows the list.
        await("the cells", () -> cellNames().size() == 24);

        pick("Old town walk");
        awaitCells("ES BALUARD MUSEUM", "MALLORCA CATHEDRAL");
    }

    @Test
    public void aLinkedPointOpensInItsCategory() throws Exception {
        // The type and id extras make the launch open point 202 with no tap.
        launch(new Intent().putExtra("type", "resource").putExtra("id", "202"));

        await("the pages", () -> screen().findViewById(R.id.frameLayoutViewPager).isShown());
        assertTrue(StartApp.visibleTexts(page()).containsAll(Arrays.asList("MALLORCA CATHEDRAL", "History")));
        // containsAll, so the strip may hold further points of the same category.
        assertTrue(cellNames().containsAll(Arrays.asList("ES BALUARD MUSEUM", "MALLORCA CATHEDRAL")));
    }

    @Test
    public void backLeavesATabletScreenForHome() throws Exception {
        launch(new Intent());
        openHomeRow(activity, "BEACHES");
        awaitCells("CALA MAJOR", "CAN PERE ANTONI BEACH");

        // Back from a category must land on home rather than finish the activity.
        activity.onBackPressed();
        StartApp.idle(500);
        assertFalse(activity.isFinishing());
        assertTrue(StartApp.visibleTexts(content(activity)).contains("BEACHES"));
    }

    @Test
    public void searchFindsPointsFromThreeLetters() throws Exception {
        launch(new Intent());
        openHomeRow(activity, "SEARCH");
        assertTrue(activity.navigationFragment.currentFragment instanceof TabletSearchFragment);
        EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
        assertTrue(search.isShown());

        search.setText("Ca");
        // A fixed idle, as nothing should appear to await; two letters must give no cells.
        StartApp.idle(1000);
        assertEquals(Arrays.asList(), cellNames());

        search.setText("Cal");
        // Three letters are enough to list matches.
        awaitCells("CALA MAJOR");
        View page = openCell("CALA MAJOR");
        assertTrue(StartApp.visibleTexts(page).containsAll(Arrays.asList("CALA MAJOR", "Coves")));
    }

    @Test
    public void favouritesAreGroupedByTopCategory() throws Exception {
        launch(new Intent());
        openHomeRow(activity, "BEACHES");
        awaitCells("CALA MAJOR", "CAN PERE ANTONI BEACH");
        // The favourite is set on the opened page; back then leaves the category for home before
        // the next category opens.
        openCell("CALA MAJOR").findViewById(R.id.imageButtonFavorite).performClick();
        activity.onBackPressed();
        StartApp.idle(500);
        openHomeRow(activity, "FOOD AND DRINK");
        awaitCells("CA'N JOAN RESTAURANT");
        openCell("CA'N JOAN RESTAURANT").findViewById(R.id.imageButtonFavorite).performClick();
        activity.onBackPressed();
        StartApp.idle(500);

        openHomeRow(activity, "FAVOURITES");
        assertTrue(activity.navigationFragment.currentFragment instanceof TabletFavoritesFragment);
        // Favourites from both categories share one strip, in this order.
        awaitCells("CA'N JOAN RESTAURANT", "CALA MAJOR");
        screen().findViewById(R.id.relativeLayoutSubcategory).performClick();
        StartApp.idle(500);
        // The favourites' picker lists only the top categories that hold a favourite.
        assertEquals(Arrays.asList("Beaches", "Food and drink"),
                StartApp.visibleTexts(screen().findViewById(R.id.scrollViewSubcategories)));
        tap(screen().findViewById(R.id.scrollViewSubcategories), "Food and drink");
        awaitCells("CA'N JOAN RESTAURANT");
    }

    @Test
    public void promotionsListThePointsWithAPromotion() throws Exception {
        launch(new Intent());
        // The home promotions row opens a screen whose cells are named by promotion rather than by
        // point.
        tap(content(activity), "2 available promotions");
        assertTrue(activity.navigationFragment.currentFragment instanceof TabletPromosFragment);
        awaitCells("10% OFF", "2 FOR 1 ON TUESDAYS");
        assertTrue(StartApp.visibleTexts(screen()).contains("Filter results"));

        pick("Food and drink");
        awaitCells("10% OFF");
        // All brings both back, so the picker widens as well as narrows.
        pick("All");
        awaitCells("10% OFF", "2 FOR 1 ON TUESDAYS");
    }

    @Test
    public void photos360ListThePointsWithA360Photo() throws Exception {
        launch(new Intent());
        openDrawerItem(activity, "360° PHOTOS");
        assertTrue(activity.navigationFragment.currentFragment instanceof TabletPhotos360Fragment);
        // contains, not equality, since points other than the one checked may also have a 360°
        // photo.
        await("the cells", () -> cellNames().contains("CAN PERE ANTONI BEACH"));
        assertFalse(cellNames().contains("CALA MAJOR"));

        pick("Beaches");
        awaitCells("CAN PERE ANTONI BEACH");
    }

    @Test
    public void theGalleryReturnsToThePhotoItWasLeftAt() throws Exception {
        launch(new Intent());
        openHomeRow(activity, "BEACHES");
        awaitCells("CALA MAJOR", "CAN PERE ANTONI BEACH");
        View page = openCell("CAN PERE ANTONI BEACH");
        ViewPager photos = (ViewPager) page.findViewById(R.id.viewPager);
        // Turned without animation, so the current item is 1 at once.
        photos.setCurrentItem(1, false);
        StartApp.idle(500);

        // the second photo opens the gallery there; the user turns to the first and goes back
        current(photos).findViewById(R.id.imageView).performClick();
        // The photo starts the gallery for a result, so the gallery is built from the recorded
        // intent and its result is handed back by hand.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TabletGalleryActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<TabletGalleryActivity> gallery = Robolectric.buildActivity(TabletGalleryActivity.class, opened).setup();
        ViewPager galleryPhotos = (ViewPager) gallery.get().findViewById(R.id.viewPager);
        assertEquals(1, galleryPhotos.getCurrentItem());
        galleryPhotos.setCurrentItem(0);
        gallery.get().onBackPressed();
        // Passes the gallery's own result intent, so the page it was left on reaches the point's
        // page.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, shadowOf(gallery.get()).getResultIntent());
        StartApp.idle(500);

        // Read through page() again rather than the earlier photos reference.
        assertEquals(0, ((ViewPager) page().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void anEventOfTheAgendaOpensItsPageThatScrollsUpAndCloses() throws Exception {
        // a description that ends in blank lines, long enough to scroll the page
        install.edit("app.json", "Menú de arroces mallorquines\\.", "$0" + "\\\\n".repeat(80));
        // The edit before this launch appends 80 escaped newlines after the description's last
        // sentence in app.json ($0 keeps the matched text), which makes the page long enough to
        // scroll.
        launch(new Intent());
        openHomeRow(activity, "WHAT'S ON");
        // The agenda row joins date and time, title and place with newlines, so the tap matches
        // that whole text.
        tap(content(activity), "2026-12-17 13:00\nJornadas del arroz\nRestaurantes");

        // the tablet's page: photo and links on the left, the event's text on the right
        List<String> right = StartApp.visibleTexts(content(activity).findViewById(R.id.scrollViewRight));
        // An exact list, so the trailing blank lines must add no visible text.
        assertEquals(Arrays.asList("JORNADAS DEL ARROZ", "Restaurantes", "13:00 h", "Menú de arroces mallorquines."), right);
        assertTrue(StartApp.visibleTexts(content(activity).findViewById(R.id.scrollViewLeft)).contains("Ca'n Joan restaurant"));

        // the top bar's title scrolls the page up; its Close goes back to the agenda's list
        View scrollView = content(activity).findViewById(R.id.scrollViewRight);
        scrollView.scrollTo(0, 100);
        // Proves the page did scroll, so the later zero shows the title moved it back.
        assertEquals(100, scrollView.getScrollY());
        activity.findViewById(R.id.textViewTopTitle).performClick();
        StartApp.settle(activity);
        assertEquals(0, scrollView.getScrollY());
        content(activity).findViewById(R.id.imageButtonClose).performClick();
        StartApp.settle(activity);
        // The list row is back and the event's title is gone, so Close left the event's page.
        assertTrue(StartApp.find(content(activity), "2026-12-17 13:00\nJornadas del arroz\nRestaurantes") != null);
        assertTrue(StartApp.find(content(activity), "JORNADAS DEL ARROZ") == null);
    }
}
