package com.quadedor.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays a user on the phone's screens of the app that {@link StartApp#launch} starts: reads the
 * shown texts, taps what shows a text, swipes across a view through the activity's window.
 */
public class PhoneScreens {

    /** A new install started from the launcher, settled on home. */
    public static MainActivity start() throws Exception {
        StartApp.freshInstall();
        return StartApp.launch(new Intent()).get();
    }

    /** The texts shown by the navigation (home and the screens stacked over it). */
    public static List<String> texts(MainActivity activity) {
        return StartApp.visibleTexts(activity.findViewById(R.id.frameLayoutNavigation));
    }

    /** The first shown text view (edit texts too) under root whose text is that text, or null. */
    public static TextView find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits up to ten seconds of clock time for a text to show (lists fill in the background); null if it doesn't. */
    public static TextView waitFor(MainActivity activity, String text) throws InterruptedException {
        TextView[] view = new TextView[1];
        waitUntil(() -> (view[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return view[0];
    }

    /** Runs the main looper until the condition holds, up to ten seconds of clock time; whether it holds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) {
                return false;
            }
            StartApp.idle(100);
        }
        return true;
    }

    /**
     * Taps what shows the text: the text itself or the row holding it (a home row's button lies
     * over its name); then lets the screen settle.
     */
    public static void tap(MainActivity activity, String text) throws InterruptedException {
        View view = waitFor(activity, text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown; the screen shows "
                    + StartApp.visibleTexts(activity.getWindow().getDecorView()));
        }
        View homeRow = ((View) view.getParent()).findViewById(R.id.imageButtonRow);
        if (homeRow != null) {
            view = homeRow;
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(activity);
    }

    /** The row of a list (of points or favourites) that shows the name: what a finger slides open. */
    public static View listRow(MainActivity activity, String name) {
        View view = find(activity.getWindow().getDecorView(), name);
        while (view.getId() != R.id.relativeLayoutContentRow) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The page that the points pager shows. */
    public static View currentPage(MainActivity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.viewPagerPointsOfInterest);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("the points pager shows no page");
    }

    /**
     * Runs the main looper for one second of clock time, drawing a frame every tenth of a second
     * (views animate and pagers settle as frames are drawn), and gives background tasks time to
     * answer.
     */
    public static void settle(MainActivity activity) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            StartApp.idle(100);
            window.draw(canvas);
        }
    }

    /**
     * A finger put down near the right edge of the view, low on it, drawn to near its left edge and
     * lifted, through the activity's window.
     */
    public static void swipeLeft(MainActivity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() * 0.9f;
        float from = at[0] + view.getWidth() * 0.9f;
        float to = at[0] + view.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 10; i++) {
            touch(activity, down, down + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
        }
        touch(activity, down, down + 220, MotionEvent.ACTION_UP, to, y);
        settle(activity);
    }

    private static void touch(MainActivity activity, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
