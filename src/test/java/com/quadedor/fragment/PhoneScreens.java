package com.quadedor.fragment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;

/**
 * Plays a user on the phone's screens of the app that {@link StartApp#launch} starts, beside
 * StartApp's helpers: finds a list's row and the pager's page, swipes across a view through the
 * activity's window.
 */
public class PhoneScreens {

    /** The row of a list (of points or favourites) that shows the name: what a finger slides open. */
    public static View listRow(MainActivity activity, String name) {
        // Starts at the view showing the name and climbs to the enclosing row.
        View view = StartApp.find(activity.getWindow().getDecorView(), name);
        // The loop ends only at a view with the row id; a name outside any row has no such
        // ancestor to stop at.
        while (view.getId() != R.id.relativeLayoutContentRow) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The page that the points pager shows. */
    public static View currentPage(MainActivity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.viewPagerPointsOfInterest);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset:
            // with 1080-pixel pages and scrollX 1080, the second page.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("the points pager shows no page");
    }

    /**
     * A finger put down near the right edge of the view, low on it, drawn to near its left edge and
     * lifted, through the activity's window.
     */
    public static void swipeLeft(MainActivity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // At 90% of the height, low on the view, so a swipe on the points pager lands below the
        // photos.
        float y = at[1] + view.getHeight() * 0.9f;
        // A 400-wide view at x 0 is swiped from x 360 to x 40.
        float from = at[0] + view.getWidth() * 0.9f;
        float to = at[0] + view.getWidth() * 0.1f;
        // Every event carries this down time, so the window treats them as a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each a tenth of the way: in the example, 32 pixels per step.
            touch(activity, down, down + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
        }
        // Lifted 220 ms after the finger went down, 20 ms after the last move.
        touch(activity, down, down + 220, MotionEvent.ACTION_UP, to, y);
        StartApp.settle(activity);
    }

    private static void touch(MainActivity activity, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch and is not used again.
        event.recycle();
    }
}
