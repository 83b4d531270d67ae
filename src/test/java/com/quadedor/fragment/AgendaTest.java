package com.quadedor.fragment;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The agenda (issue 10), from home's "What's on" row of the app as {@link StartApp} starts it: the
 * stand-in's events (data/app.json) by date, the category filter, an event's detail, the next
 * event and the event's place. The helpers serve the booking tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class AgendaTest {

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
        StartApp.freshInstall();
        activity = StartApp.launch(new Intent()).get();
        openHomeRow(activity, "WHAT'S ON");
        await("the events", () -> shown(content(activity), RICE) != null);
    }

    // helpers for the app's screens

    /** What the navigation's content area shows (the screen below the toolbar). */
    public static View content(MainActivity activity) {
        return activity.findViewById(R.id.frameLayoutContent);
    }

    /** The page that the events pager shows. */
    private static View page(MainActivity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.viewPagerPointsOfInterest);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page in view");
    }

    public static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewTopTitle)).getText().toString();
    }

    /** Taps the row of home that shows the given name. */
    public static void openHomeRow(MainActivity activity, String name) throws InterruptedException {
        TextView row = shown(activity.findViewById(R.id.frameLayoutNavigation), name);
        assertNotNull(name + " on home", row);
        ((View) row.getParent()).findViewById(R.id.imageButtonRow).performClick();
        StartApp.idle(1000);
    }

    /** The first shown text view under the root whose text is the given one, or null. */
    public static TextView shown(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the text once it shows, or the first clickable view that holds it, as a tap on it would. */
    public static void tap(View root, String text) throws Exception {
        await(text + " in " + StartApp.visibleTexts(root), () -> shown(root, text) != null);
        View view = shown(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartApp.idle(1000);
    }

    /** Idles the main looper until the condition holds (at most ten seconds). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("waited in vain for " + what, i < 100);
            StartApp.idle(100);
        }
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
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        tap(content(activity), "Museos");
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        assertEquals(Arrays.asList(RICE), StartApp.visibleTexts(content(activity)));

        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        tap(content(activity), "All");
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        StartApp.idle(1000);
        assertEquals(Arrays.asList(RICE, CONCERT, TOUR), StartApp.visibleTexts(content(activity)));
    }

    @Test
    public void anEventShowsItsDetail() throws Exception {
        tap(content(activity), RICE);

        List<String> texts = StartApp.visibleTexts(page(activity));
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
        float y = pager.getHeight() * 0.75f;
        float[] xs = {pager.getWidth() * 0.9f, pager.getWidth() * 0.6f, pager.getWidth() * 0.3f, pager.getWidth() * 0.1f};
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, xs[3], y, 0));
        StartApp.idle(1000);

        assertEquals("CONCIERTO EN ES BALUARD", title(activity));
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
    }

    @Test
    public void theEventsPlaceOpensItsPoint() throws Exception {
        tap(content(activity), RICE);
        tap(content(activity), "Ca'n Joan restaurant");

        assertEquals("CA'N JOAN RESTAURANT", title(activity));
        assertTrue(StartApp.visibleTexts(content(activity)).contains("Book"));
    }
}
