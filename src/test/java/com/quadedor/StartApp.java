package com.quadedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.manager.DataManager;
import com.quadedor.manager.MerakiManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.RequestManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in server, launches the launcher activity
 * (SplashActivity) under Robolectric with the real Application (Quadedor, from the manifest), plays
 * the user through the splash (answers its dialogs with their positive button, closes the
 * tutorial), idles the main looper until the splash hands over to MainActivity, prints the texts of
 * the visible widgets and writes a screenshot to target/start.png.
 *
 * <pre>mvn -q test -Dtest=StartApp</pre>
 *
 * Named outside Surefire's patterns so that "mvn test" skips it; the tests start the app through
 * {@link #launch} and play the user with the helpers below (find, wait for and tap what shows a
 * text, open a home row or a drawer item).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class StartApp {

    // A wall-clock limit for the splash to hand over, not looper time.
    private static final long TIMEOUT_MILLIS = 60000;

    /** The texts of the tutorial closed during the last {@link #launch}, or null when none showed. */
    public static List<String> lastTutorial;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        MainActivity mainActivity = launch(new Intent()).get();
        System.out.println("MainActivity shows:");
        for (String text : visibleTexts(mainActivity.findViewById(R.id.relativeLayoutMainContent))) {
            System.out.println("  " + text);
        }
        File screenshot = screenshot(mainActivity.getWindow().getDecorView(), new File("target/start.png"));
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    /**
     * Launches SplashActivity with the given intent and plays the user until the splash starts
     * MainActivity; then starts that MainActivity with the splash's intent and lets it settle.
     *
     * @throws AssertionError when the splash doesn't hand over (e.g. it finished on an error dialog)
     */
    public static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        // The launcher's intent names no component; the splash is set here so any intent given
        // starts it.
        intent.setClassName("com.quadedor", SplashActivity.class.getName());
        // Reset first, so a launch that shows no tutorial leaves null.
        lastTutorial = null;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        Intent next = null;
        while (next == null) {
            // getNextStartedActivity removes what it returns, so activities other than
            // MainActivity are dropped here.
            Intent started = shadowOf(splash.get()).getNextStartedActivity();
            if (started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                next = started;
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The splash did not hand over to MainActivity; it shows "
                        + visibleTexts(splash.get().getWindow().getDecorView()));
            } else {
                // Each pass answers at most one dialog and closes the tutorial if shown. Then the
                // splash runs 100 ms more before the next check.
                answerDialog(splash.get());
                closeTutorial(splash.get().getWindow().getDecorView());
                idle(100);
            }
        }
        // The splash must go through pause, stop and destroy before MainActivity is set up, as on
        // a device.
        splash.pause().stop().destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Twenty idles give MainActivity two seconds of looper time, with a short real pause after
        // each for its background loads.
        for (int i = 0; i < 20; i++) {
            idle(100);
        }
        return main;
    }

    /**
     * A new install in a new process: the app's singletons start empty, the location manager too
     * (the one a former test's app started listens to that app's location service; the app's
     * classes are kept between tests).
     */
    public static void freshInstall() throws ReflectiveOperationException {
        // Only static fields typed as their own class are cleared; a getter is expected to build a
        // new instance on next use. Other static state stays.
        for (Class<?> type : new Class<?>[]{SharedPreferencesManager.class, DataManager.class, RequestManager.class,
                StyleManager.class, MerakiManager.class, QuadedorLocationManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** A new install started from the launcher, settled on home. */
    public static MainActivity launchNewInstall() throws Exception {
        freshInstall();
        return launch(new Intent()).get();
    }

    /** Runs the main looper for that much clock time, and gives background threads time to answer. */
    public static void idle(long millis) throws InterruptedException {
        // idleFor advances the looper's clock without waiting. The real 20 ms sleep lets
        // background threads post their answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }

    /**
     * Runs the main looper for two seconds of clock time, drawing the view's window a frame every
     * tenth of a second (views animate and pagers settle as frames are drawn), and gives background
     * tasks time to answer.
     */
    public static void settle(View view) throws InterruptedException {
        View window = view.getRootView();
        // createBitmap rejects zero sizes, which a window has before its first layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888));
        // Twenty frames 100 ms apart make the two seconds.
        for (int i = 0; i < 20; i++) {
            idle(100);
            window.draw(canvas);
        }
    }

    public static void settle(Activity activity) throws InterruptedException {
        settle(activity.getWindow().getDecorView());
    }

    /** Runs the main looper until the condition holds, up to ten seconds of clock time; whether it holds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so a true one returns without idling. A false
        // one gives up after 100 idles of 100 ms.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) {
                return false;
            }
            idle(100);
        }
        return true;
    }

    /** Runs the main looper until the condition holds (at most ten seconds of clock time), else fails. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        if (!waitUntil(condition)) {
            throw new AssertionError("waited in vain for " + what);
        }
    }

    /** What the navigation's content area shows (the screen below the toolbar). */
    public static View content(MainActivity activity) {
        return activity.findViewById(R.id.frameLayoutContent);
    }

    /** The texts shown by the navigation (home and the screens stacked over it). */
    public static List<String> texts(MainActivity activity) {
        return visibleTexts(activity.findViewById(R.id.frameLayoutNavigation));
    }

    public static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewTopTitle)).getText().toString();
    }

    /** The first shown text view (edit texts too) under root whose text is that text, or null. */
    public static TextView find(View root, String text) {
        // A hidden view hides its whole subtree, so its children need no search.
        if (!root.isShown()) {
            return null;
        }
        // Matches the trimmed text exactly, so names with surrounding spaces still match.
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

    /** The shown text view under root once it shows (lists fill in the background), within ten seconds of clock time. */
    public static TextView waitFor(View root, String text) throws InterruptedException {
        // A one-element array lets the lambda hand back the view it found.
        TextView[] view = new TextView[1];
        if (!waitUntil(() -> (view[0] = find(root, text)) != null)) {
            throw new AssertionError("\"" + text + "\" is not shown; the screen shows " + visibleTexts(root));
        }
        return view[0];
    }

    /**
     * Taps what shows the text under root once it shows: the text itself or the view holding it
     * that takes clicks (a home row's button lies over its name); then lets the screen settle.
     */
    public static void tap(View root, String text) throws InterruptedException {
        View view = waitFor(root, text);
        // A home row's button is a sibling over the name, found through the name's parent.
        View homeRow = ((View) view.getParent()).findViewById(R.id.imageButtonRow);
        if (homeRow != null) {
            view = homeRow;
        }
        // Climbs to the nearest ancestor that takes clicks, as a tap on the text would reach it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(root);
    }

    /** Taps what shows the text anywhere in the activity's window. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row of home that shows the name. */
    public static void openHomeRow(MainActivity activity, String name) throws InterruptedException {
        tap(activity.findViewById(R.id.frameLayoutNavigation), name);
    }

    /** Opens the drawer with the top bar's button and taps its item. */
    public static void openDrawerItem(MainActivity activity, String item) throws InterruptedException {
        activity.findViewById(R.id.imageButtonTopIcon).performClick();
        settle(activity);
        tap(activity.findViewById(R.id.linearLayoutDrawerMenu), item);
    }

    /** Answers the splash's showing dialog as the user would accept it: positive button, else its only one. */
    private static void answerDialog(SplashActivity splash) {
        // The latest dialog may belong to an earlier launch or activity, hence the checks below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog has no button to answer; waiting lets it finish.
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog
                || !isOwnedBy(dialog, splash)) {
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A dialog without a visible positive button is answered with its neutral one.
        if (button == null || button.getVisibility() != View.VISIBLE) {
            button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
        if (button != null) {
            button.performClick();
        }
    }

    private static boolean isOwnedBy(AlertDialog dialog, SplashActivity splash) {
        Context context = dialog.getContext();
        // A dialog's context wraps the activity, for example in a theme wrapper; unwrapping
        // reaches the activity that owns it.
        while (context != splash && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == splash;
    }

    private static void closeTutorial(View root) {
        View close = root.findViewById(R.id.imageButtonTutorialClose);
        if (close != null && close.isShown()) {
            // The texts are read before closing, while the tutorial is still shown.
            lastTutorial = visibleTexts(root);
            System.out.println("Tutorial: " + lastTutorial);
            close.performClick();
        }
    }

    /** The texts of the shown text views under the root (edit texts excluded), in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Edit texts are left out here, though find matches them.
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            // Texts that are empty after trimming are left out.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The absolute form always has a parent, even for a bare file name.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value doesn't change its output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
