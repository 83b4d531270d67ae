package com.dortaro.moca;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.dortaro.moca.core.StorageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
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
 * Starts the SDK in a test the way the app starts it, against the stand-in server. Until the app
 * class joins the build, tests run on a plain Application and give the SDK a test app key.
 */
final class SdkRig {

    static final String TEST_APP_KEY = "test-moca-appkey";

    /**
     * Starts the stand-in server and MOCA.initializeSDK on a device with BLE and the permissions
     * granted; extra meta-data come as name/value pairs.
     */
    static Application start(String... metaData) throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("moca.APP_KEY", TEST_APP_KEY);
        for (int i = 0; i < metaData.length; i += 2) {
            meta.putString(metaData[i], metaData[i + 1]);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        restart(app);
        return app;
    }

    /**
     * Other test runs on this machine may hold the port for a while. A test class with its own
     * shadows runs in another Robolectric sandbox, with its own copy of the server class: the
     * server that copy started in this JVM serves it too.
     */
    private static void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                StandInServer.start();
                System.setProperty("standin.running", "true");
                return;
            } catch (java.net.BindException e) {
                if (System.getProperty("standin.running") != null) {
                    return;
                }
                if (i == 180) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * A new process: the SDK's statics are dropped and it initializes again on the same app data.
     */
    static void restart(Application app) throws Exception {
        if (StorageManager.getInstance() != null) {
            StorageManager.getInstance().stop();
        }
        setStatic(MOCA.class, "_context");
        setStatic(StorageManager.class, "TheStorage");
        MOCA.initializeSDK(app);
    }

    private static void setStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the SDK's queued background tasks (AsyncTask's serial executor) have run.
     */
    static void drainTasks() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the MOCA cloud stand-in holds under the path.
     */
    static String cloud(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/moca" + path).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
