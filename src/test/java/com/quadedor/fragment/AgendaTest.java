/*
 * Drives the agenda of a freshly installed app under Robolectric. Before every test it opens the
 * agenda from the home row and waits until the first event shows. Each event row's visible text
 * has three lines (date and time, title, category), held whole in the constants, so list checks
 * compare entire rows in order. The tests tap rows, click the top icon to open and close the
 * category filter, and swipe the points pager with raw touch events. They then read texts and the
 * toolbar title through StartApp's helpers.
 */
package com.quadedor.fragment;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.quadedor.StartApp.content;
import static com.quadedor.StartApp.openHomeRow;
import static com.quadedor.StartApp.tap;
import static com.quadedor.StartApp.title;
import static com.quadedor.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The agenda, from home's "What's on" row of the app as {@link StartApp} starts it: the
 * stand-in's events (data/app.json) by date, the category filter, an event's detail, the next
 * event and the event's place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class AgendaTest {

    // One row's texts joined by newlines, in the order date, title, category, so a whole row
    // compares as one string.
    private static final String RICE = "2026-12-17 13:00\nJornadas del arroz\nRestaurantes";
    private static final String CONCERT = "2026-12-19 20:00\nConcierto en Es Baluard\nMuseos";
    private static final String TOUR = "2026-12-21 11:00\nVisita guiada a la Catedral\nMuseos";

    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void openAgenda() throws Exception {
        activity = StartApp.launchNewInstall();
        openHomeRow(activity, "WHAT'S ON");
        // Waiting for the first row makes sure the list has loaded from StandInServer before any
        // test reads it.
        waitFor(content(activity), RICE);
    }

    // the jobs

    @Test
    public void agendaListsTheEventsByDateUnderItsTitle() {
        List<String> texts = StartApp.visibleTexts(content(activity));
        assertEquals(Arrays.asList(RICE, CONCERT, TOUR), texts);
        assertEquals("What's on", title(activity));
    }

    @Test
    public void filterToOneCategoryAndBackToAll() throws Exception {
        // Each click of the top icon is followed by a one-second idle, so the filter panel has
        // settled before the next tap.
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        tap(content(activity), "Museos");
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        assertEquals(Arrays.asList(RICE), StartApp.visibleTexts(content(activity)));

        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        // Choosing All brings back the three events in date order.
        tap(content(activity), "All");
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        assertEquals(Arrays.asList(RICE, CONCERT, TOUR), StartApp.visibleTexts(content(activity)));
    }

    @Test
    public void anEventShowsItsDetail() throws Exception {
        tap(content(activity), RICE);

        // Texts are read only from the pager's current page, so pages the pager keeps beside it
        // don't add their texts.
        List<String> texts = StartApp.visibleTexts(PhoneScreens.currentPage(activity));
        // The title appears upper-cased on the detail page. Passing texts.toString() as the
        // message prints the whole screen when the check fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("JORNADAS DEL ARROZ", "Restaurantes", "13:00 h",
                "Ca'n Joan restaurant", "reservas@canjoan.example", "Facebook")));
        assertFalse(texts.toString(), texts.contains("Website") || texts.contains("Twitter"));
        assertEquals("JORNADAS DEL ARROZ", title(activity));
    }

    @Test
    public void aSwipeTurnsToTheNextEvent() throws Exception {
        tap(content(activity), RICE);
        View pager = activity.findViewById(R.id.viewPagerPointsOfInterest);

        // a leftward drag across the lower half of the page
        long time = SystemClock.uptimeMillis();
        // Events go straight to the pager, so coordinates are in its own frame: y at three
        // quarters of its height, x falling from 90% to 10% of its width.
        float y = pager.getHeight() * 0.75f;
        float[] xs = {pager.getWidth() * 0.9f, pager.getWidth() * 0.6f, pager.getWidth() * 0.3f, pager.getWidth() * 0.1f};
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            // Moves arrive at 20, 40 and 60 ms and the up at 100 ms, so the finger crosses 80% of
            // the width in 0.1 s.
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, xs[3], y, 0));
        StartApp.idle(1000);

        assertEquals("CONCIERTO EN ES BALUARD", title(activity));
        // Index 1 is the second event in date order, the concert.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
    }

    @Test
    public void theEventsPlaceOpensItsPoint() throws Exception {
        tap(content(activity), RICE);
        // The place shown in the event detail opens that point's own page.
        tap(content(activity), "Ca'n Joan restaurant");

        assertEquals("CA'N JOAN RESTAURANT", title(activity));
        // The Book action belongs to the point page, so it shows that the point, not the event, is
        // open.
        assertTrue(StartApp.visibleTexts(content(activity)).contains("Book"));
    }
}
