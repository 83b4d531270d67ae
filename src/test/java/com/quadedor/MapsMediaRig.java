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
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadedor.manager.QuadedorLocationManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the maps and media tests: each test is a new install ({@link FreshInstall}, on a copy
 * of the stand-in's data) that the test starts; and what the tests do as the user:
 * find a shown text, tap what holds it, tap a point of the screen, move the device.
 */
public abstract class MapsMediaRig {

    @Rule
    public final FreshInstall install = new FreshInstall();

    protected MainActivity activity;
    /** Where MainActivity shows its screens. */
    protected View content;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /**
     * The app's location manager belongs to this install too: the one a former test's app started
     * listens to that app's location service (the app is started anew in each test, its classes
     * are kept).
     */
    @Before
    public void newInstall() throws Exception {
        Constructor<QuadedorLocationManager> constructor = QuadedorLocationManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = QuadedorLocationManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** Starts the app as the start command does. */
    protected void start() throws InterruptedException {
        activity = StartApp.launch(new Intent()).get();
        content = activity.findViewById(R.id.frameLayoutContent);
    }

    /** The device gets a network fix at that place, as the framework's location service reports it. */
    protected static void moveDevice(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The shown text view under the root whose text is that, or null. */
    protected static TextView text(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text once it shows (the app may still be loading it), within ten seconds. */
    protected static TextView shown(View root, String text) throws InterruptedException {
        TextView view = text(root, text);
        for (int i = 0; i < 100 && view == null; i++) {
            StartApp.idle(100);
            view = text(root, text);
        }
        assertNotNull(text + " is not shown in " + StartApp.visibleTexts(root), view);
        return view;
    }

    /** Clicks the shown text, or the view holding it that takes clicks, and lets the app answer. */
    protected static void click(View root, String text) throws InterruptedException {
        View view = shown(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Taps the home row that reads that name. */
    protected void openHomeRow(String name) throws InterruptedException {
        ((View) shown(content, name).getParent()).findViewById(R.id.imageButtonRow).performClick();
        settle();
    }

    /** Opens the drawer with the top bar's button and taps its item. */
    protected void openDrawerItem(String item) throws InterruptedException {
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        settle();
        click(activity.findViewById(R.id.navigationDrawer), item);
    }

    /** A finger's tap at that point of the window. */
    protected static void tap(View window, float x, float y) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** What the view shows, drawn as on the screen. */
    protected static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Two seconds of the app's time, for its animations, answers and posted work. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            StartApp.idle(100);
        }
    }
}
