/*
 * Checks, on a freshly installed app's point pages, that a leftward swipe turns the pager under
 * the finger and leaves the navigation drawer closed. PhoneScreens.swipeLeft drags from 90% to 10%
 * of a view's width, low on that view and through the activity's window. The same gesture
 * therefore reaches the photos pager in one test and the points pager in the other.
 */
package com.quadedor.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;
import com.quadedor.util.views.TapCitiesNavigationDrawer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Sideways swipes on the phone reach the pagers: the drawer takes drags only while it is
 * open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class PhoneSwipeTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    private static boolean drawerOpen(MainActivity activity) {
        // Reads the drawer's own open state rather than looking for its views on screen.
        return ((TapCitiesNavigationDrawer) activity.findViewById(R.id.navigationDrawer)).isDrawerOpen();
    }

    @Test
    public void swipeTurnsAPointsPhotos() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "BEACHES");
        StartApp.tap(activity, "CAN PERE ANTONI BEACH");
        // The photos pager is looked up within the current page, so a neighbouring point's photos
        // pager kept by the points pager is not found instead.
        ViewPager photos = (ViewPager) PhoneScreens.currentPage(activity).findViewById(R.id.viewPager);

        PhoneScreens.swipeLeft(activity, photos);

        assertFalse(drawerOpen(activity));
        assertEquals(1, photos.getCurrentItem());
    }

    @Test
    public void swipeTurnsToTheListsNextPoint() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "BEACHES");
        StartApp.tap(activity, "CAN PERE ANTONI BEACH");
        ViewPager points = (ViewPager) activity.findViewById(R.id.viewPagerPointsOfInterest);
        // Starting at index 0 shows that the move to 1 comes from the swipe.
        assertEquals(0, points.getCurrentItem());

        // low on the screen, below the photos
        PhoneScreens.swipeLeft(activity, points);

        assertFalse(drawerOpen(activity));
        assertEquals(1, points.getCurrentItem());
        // The first visible text of the new page is the point's name, which is the next point in
        // the beach list.
        assertEquals("CALA MAJOR", StartApp.visibleTexts(PhoneScreens.currentPage(activity)).get(0));
    }
}
