/*
 * Drives SubCategoryRowOnTouchListener with synthetic down, move and up events on two rows that
 * share a parent, and checks where each row's translationX settles. A leftward drag past half of
 * SLIDE_WIDTH leaves the row fully open and a shorter one lets it close. Touching another row
 * closes the open one.
 */
package com.quadedor.util.listeners;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubCategoryRowOnTouchListenerTest {

    /**
     * Slide width given to the listener: a drag of -70 passes half of it (-50), and -40 does not.
     */
    private static final int SLIDE_WIDTH = 100;

    @Test
    public void rowStaysOpenOnlyPastHalfTheSlideAndTouchingAnotherRowClosesIt() {
        LinearLayout list = new LinearLayout(RuntimeEnvironment.getApplication());
        View first = new View(list.getContext());
        View second = new View(list.getContext());
        list.addView(first);
        list.addView(second);
        SubCategoryRowOnTouchListener listener = new SubCategoryRowOnTouchListener(SLIDE_WIDTH);

        drag(listener, first, -70);
        // -70 is past -50, so the row settles fully open at -100.
        assertEquals(-SLIDE_WIDTH, first.getTranslationX(), 0.5);

        drag(listener, second, -40);
        // -40 falls short of -50, so second returns to 0, and touching it has also closed first.
        assertEquals(0, first.getTranslationX(), 0.5);
        assertEquals(0, second.getTranslationX(), 0.5);

        // a drag to the right never opens a row past its closed place
        drag(listener, second, 80);
        assertEquals(0, second.getTranslationX(), 0.5);
    }

    private static void drag(SubCategoryRowOnTouchListener listener, View row, float dx) {
        long time = SystemClock.uptimeMillis();
        // All three events share one downTime and start at x 200; only x moves, by dx, while y
        // stays 10.
        listener.onTouch(row, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 10, 0));
        listener.onTouch(row, MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 200 + dx, 10, 0));
        listener.onTouch(row, MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
        // Advances the main looper's clock by 500 ms so that any animation ends before the
        // translations are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
