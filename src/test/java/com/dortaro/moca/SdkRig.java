package com.dortaro.moca;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MOCA tests' base: the stand-in server is up before the app (Quadedor, from the manifest)
 * starts the SDK in its onCreate with the manifest's app key, on the device that
 * ShadowPlayServices.Device stands in for.
 */
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
abstract class SdkRig {

    @BeforeClass
    public static void startServer() throws IOException {
        // The server must be up before the app's onCreate starts the SDK, which the runner does
        // before each test.
        StandInServer.start();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process on the same app data: the app's start runs again (its onCreate, where the
     * device drops the SDK's statics and the app initializes it), with extra meta-data as
     * name/value pairs.
     */
    static void restart(Application app, String... metaData) throws Exception {
        // The installed package's meta-data is changed, so the app reads the new values at
        // onCreate as it would from the manifest.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Arguments go in name/value pairs. An odd count makes metaData[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < metaData.length; i += 2) {
            meta.putString(metaData[i], metaData[i + 1]);
        }
        // Only onCreate runs again. The Device shadow clears the SDK's statics inside it.
        app.onCreate();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall-clock time. The condition is checked before any wait,
        // so one that already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round idles the main looper, so callbacks posted by background work run. The 20
            // ms sleep lets those threads get ahead.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the SDK's queued background tasks (AsyncTask's serial executor) have run.
     */
    static void drainTasks() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order. When this task counts down, every task queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // Anything those tasks posted back to the main thread runs now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the MOCA cloud stand-in holds under the path.
     */
    static String cloud(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/moca" + path).openConnection();
        // Codes of 400 and above are read from the error stream, so the body comes back instead of
        // an IOException.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read blocks for at least one byte or returns -1 at the end, so the loop stops only at
        // end of stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
