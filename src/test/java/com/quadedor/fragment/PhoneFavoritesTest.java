/*
 * Marks favourites on the phone screens of a freshly installed app and checks that the list, the
 * drawer's count and the database agree. The first test marks two beaches from their pages and
 * opens the list from the drawer entry whose label carries the count. It then removes one by
 * swiping its row open. The second test opens the list with nothing marked.
 */
package com.quadedor.fragment;

import android.view.View;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;
import com.quadedor.database.CityContentManager;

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
import static org.junit.Assert.assertTrue;

/**
 * Favourites on the phone: marked on a point's page, listed from the drawer, removed in
 * the list, and the notice of an empty list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class PhoneFavoritesTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void twoMarkedThenOneRemovedInTheList() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();
        StartApp.tap(activity, "BEACHES");
        // After each mark, back returns to the beach list and settle waits, so the next name is on
        // screen to tap.
        for (String name : Arrays.asList("CAN PERE ANTONI BEACH", "CALA MAJOR")) {
            StartApp.tap(activity, name);
            PhoneScreens.currentPage(activity).findViewById(R.id.imageButtonFavorite).performClick();
            activity.onBackPressed();
            StartApp.settle(activity);
        }
        // The drawer label carries the count, so this tap only works if both marks were stored.
        StartApp.tap(activity, "FAVORITES (2)");
        assertTrue(StartApp.texts(activity).containsAll(Arrays.asList("CAN PERE ANTONI BEACH", "CALA MAJOR")));

        // the row slides open under the finger, uncovering its star
        View row = PhoneScreens.listRow(activity, "CALA MAJOR");
        PhoneScreens.swipeLeft(activity, row);
        ((View) row.getParent()).findViewById(R.id.imageButtonFavorite).performClick();
        StartApp.settle(activity);

        List<String> texts = StartApp.texts(activity);
        assertTrue(texts.toString(), texts.contains("CAN PERE ANTONI BEACH"));
        assertFalse(texts.toString(), texts.contains("CALA MAJOR"));
        // The count must drop to one both in the database and in the drawer's label.
        assertEquals(1, CityContentManager.getFavoritesPointsOfInterestCount(activity));
        assertTrue(StartApp.visibleTexts(activity.findViewById(R.id.linearLayoutDrawerMenu)).contains("FAVORITES (1)"));
    }

    @Test
    public void noFavoritesShowsTheNotice() throws Exception {
        MainActivity activity = StartApp.launchNewInstall();

        StartApp.tap(activity, "FAVORITES (0)");

        assertTrue(StartApp.texts(activity).contains("You have no favorites yet."));
    }
}
