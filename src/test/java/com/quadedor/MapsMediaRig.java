package com.quadedor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Rule;

import java.io.IOException;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the maps and media tests: each test is a new install ({@link FreshInstall}, on a copy
 * of the stand-in's data) that the test starts; and what the tests do as the user beside
 * {@link StartApp}'s helpers: tap a point of the screen, move the device.
 */
public abstract class MapsMediaRig {

    /**
     * Each test gets a new install and its own copy of the data to edit.
     */
    @Rule
    public final FreshInstall install = new FreshInstall();

    protected MainActivity activity;
    /** Where MainActivity shows its screens. */
    protected View content;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /** Starts the app as the start command does. */
    protected void start() throws InterruptedException {
        activity = StartApp.launch(new Intent()).get();
        // Tests look for texts in the content area, not in the whole window, so toolbar and drawer
        // texts don't match.
        content = StartApp.content(activity);
    }

    /** The device gets a network fix at that place, as the framework's location service reports it. */
    protected static void moveDevice(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy, time and elapsed realtime together make the fix complete for the framework.
        // Elapsed realtime is the clock by which a fix's age is judged.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A finger's tap at that point of the window. */
    protected static void tap(View window, float x, float y) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        // Down and up at one point, 60 ms apart: well under the long-press timeout, so it counts
        // as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.settle(window);
    }

    /** What the view shows, drawn as on the screen. */
    protected static Bitmap draw(View view) {
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
