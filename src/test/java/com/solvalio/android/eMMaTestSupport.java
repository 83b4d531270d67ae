package com.solvalio.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' base: the stand-in server is up before the app (Quadedor, from the manifest) starts the
 * SDK in its onCreate, and each test ends its process: Robolectric keeps the SDK's statics between
 * tests, so they are put back to their first values for the next test's app start.
 */
public abstract class eMMaTestSupport {
    static final String APP_KEY = "quadedor-emma-key";

    /**
     * Runs after every test, so the next app start finds the statics as first loaded.
     */
    @After
    public void endProcess() throws Exception {
        restart();
    }

    /** Waits until the app's own start of the SDK has ended (its last request, the GCM sender id, answered). */
    static Application started() throws Exception {
        waitFor(() -> prefs().contains("eMMaGCMSenderId"));
        return RuntimeEnvironment.getApplication();
    }

    static Application startSession(String appKey) throws Exception {
        Application app = restart();
        // Counts the starts the server already has, so the wait sees this start and not an earlier
        // one.
        int starts = starts();
        eMMa.starteMMaSession(app, appKey);
        waitFor(() -> starts() > starts);
        return app;
    }

    /** A new process: the SDK's statics as first loaded, debug output on. */
    static Application restart() throws Exception {
        // the last process's requests end first, and those that their answers start
        for (int i = 0; i < 3; i++) {
            // A marker queued behind every earlier task on the serial executor. Idling the main
            // looper then delivers their answers, which may queue more, so there are three rounds.
            // A 30 s timeout is ignored and the loop goes on.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only non-final statics are reset. Booleans become false, except trackLocation and
        // configFullScreen, which become true. Numbers become zero and everything else becomes
        // null. A field with another first value must be added here.
        for (Class<?> c : new Class<?>[]{eMMaBaseSDK.class, eMMaWebView.class, eMMaStripManager.class, eMMaFragmentWebView.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    // Cancelled before being dropped, or their threads would keep firing into the
                    // next test.
                    if (f.get(null) instanceof Timer) {
                        ((Timer) f.get(null)).cancel();
                    }
                    Class<?> t = f.getType();
                    f.set(null, t == boolean.class ? (Object) f.getName().matches("trackLocation|configFullScreen")
                            : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == double.class ? (Object) 0.0 : null);
                }
            }
        }
        // count is an instance field of the singleton, so it is reset apart from the statics.
        Field count = eMMaSessionManager.class.getDeclaredField("count");
        count.setAccessible(true);
        count.set(eMMaSessionManager.getInstance(), 0);

        // Output is on at every start, because configurationAndDebugOutput switches it.
        eMMa.setDebuggerOutput(true);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Another run on this machine may hold the port for a while; a test class in another Robolectric
     * sandbox of this JVM has its own copy of the server class, and the server that copy started
     * serves this one too.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                StandInServer.start();
                // A JVM-wide property, seen by test classes in every sandbox.
                System.setProperty("standin.running", "true");
                return;
            } catch (BindException e) {
                // Set means a server of this JVM already holds the port.
                if (System.getProperty("standin.running") != null) {
                    return;
                }
                // 181 tries, one second apart: about three minutes before giving up.
                if (i == 180) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** What the backend received for an operation (it may run in another sandbox: asked over HTTP). */
    static List<JSONObject> received(String operation) throws Exception {
        InputStream in = new URL(StandInServer.baseUrl() + "/emma/received?operation=" + operation).openStream();
        // With the \A delimiter, next() returns the whole body. An empty body throws
        // NoSuchElementException.
        JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static int starts() throws Exception {
        int n = 0;
        for (JSONObject r : received("trackevent")) {
            // Each entry holds the request under "json". An entry without eventName counts as no
            // start.
            n += r.getJSONObject("json").optString("eventName").equals("emma_start_session") ? 1 : 0;
        }
        return n;
    }

    /** The last request (its json) that the backend received for an operation with key = value, or null. */
    static JSONObject find(String operation, String key, String value) throws Exception {
        List<JSONObject> all = received(operation);
        // Searched from the end, so the latest matching request wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject json = all.get(i).getJSONObject("json");
            // A missing key never matches. A null value would throw here.
            if (value.equals(json.optString(key, null))) {
                return json;
            }
        }
        return null;
    }

    /** Whether a request whose parameters hold the text is in the SDK's pending store. */
    static boolean pending(String text) throws Exception {
        // Matches on the parameters' string form, so the text inside a longer value also counts.
        for (eMMaRequestDetails details : ((eMMaPendingRequests) call("getPendingRequests")).requests()) {
            if (details.parameters.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a request whose parameters hold the text waits for the retry timer. */
    @SuppressWarnings("unchecked")
    static boolean failed(String text) throws Exception {
        // Copied so that addAll leaves the SDK's own list unchanged. Both the failed and the
        // temporary failed lists count.
        List<eMMaCustomRequest> requests = new ArrayList<eMMaCustomRequest>((List<eMMaCustomRequest>) call("getFailedRequests"));
        requests.addAll((List<eMMaCustomRequest>) call("getTemporalFailedRequests"));
        for (eMMaCustomRequest request : requests) {
            if (request.details.parameters.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static Object call(String method) throws Exception {
        // Only for static methods without arguments, since invoke gets no instance.
        Method m = eMMaBaseSDK.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(eMMaBaseSDK.keMMaFilesName, 0);
    }

    /** Runs the main looper until the condition holds (the SDK's requests go to the server on background threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with 10 ms sleeps: about 5 s plus the time the checks take, then the test
        // fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }
}
