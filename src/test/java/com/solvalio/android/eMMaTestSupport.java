package com.solvalio.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.List;
import java.lang.reflect.Modifier;
import java.util.Timer;
import java.util.concurrent.Callable;

import standin.EmmaBackend;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and the SDK as the app does, on a fresh process: Robolectric keeps the
 * SDK's statics between tests, so they are put back to their first values.
 */
final class eMMaTestSupport {
    static final String APP_KEY = "quadedor-emma-key";

    static Application startSession() throws Exception {
        return startSession(APP_KEY);
    }

    static Application startSession(String appKey) throws Exception {
        Application app = restart();
        int starts = starts();
        eMMa.starteMMaSession(app, appKey);
        waitFor(() -> starts() > starts);
        return app;
    }

    /** A new process: the server up, the SDK's statics as first loaded, debug output on. */
    static Application restart() throws Exception {
        StandInServer.start();
        for (Class<?> c : new Class<?>[]{eMMaBaseSDK.class, eMMaWebView.class, eMMaStripManager.class, eMMaFragmentWebView.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof Timer) {
                        ((Timer) f.get(null)).cancel();
                    }
                    Class<?> t = f.getType();
                    f.set(null, t == boolean.class ? (Object) f.getName().matches("trackLocation|configFullScreen")
                            : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == double.class ? (Object) 0.0 : null);
                }
            }
        }
        Field count = eMMaSessionManager.class.getDeclaredField("count");
        count.setAccessible(true);
        count.set(eMMaSessionManager.getInstance(), 0);

        eMMa.setDebuggerOutput(true);
        return RuntimeEnvironment.getApplication();
    }

    private static int starts() throws Exception {
        int n = 0;
        for (JSONObject r : EmmaBackend.received("trackevent")) {
            n += r.getJSONObject("json").getString("eventName").equals("emma_start_session") ? 1 : 0;
        }
        return n;
    }

    /** The last request (its json) that the backend received for an operation with key = value, or null. */
    static JSONObject find(String operation, String key, String value) throws Exception {
        List<JSONObject> all = EmmaBackend.received(operation);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject json = all.get(i).getJSONObject("json");
            if (value.equals(json.optString(key, null))) {
                return json;
            }
        }
        return null;
    }

    /** The number of requests in the SDK's pending store. */
    static int pending() throws Exception {
        java.lang.reflect.Method m = eMMaBaseSDK.class.getDeclaredMethod("getPendingRequests");
        m.setAccessible(true);
        return ((eMMaPendingRequests) m.invoke(null)).size();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(eMMaBaseSDK.keMMaFilesName, 0);
    }

    /** Runs the main looper until the condition holds (the SDK's requests go to the server on background threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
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
