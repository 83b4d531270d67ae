/*
 * Keeps one LibContext in a static field and exposes it through static getters, each of which
 * returns null while the SDK is not initialized. initializeSDK reads the manifest settings, checks
 * the app key, then builds and starts the context. If the key is missing, or if start fails, the
 * field stays or goes back to null, so initialized() reports false. LibContext owns every manager
 * and hands itself to each one as their shared context. It also follows activity resumes and
 * pauses to know the foreground activity and the app state. Admin maps pushed command words onto
 * sync and upload calls.
 */
package com.dortaro.moca;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

/**
 * Entry point of the MOCA SDK. The app calls initializeSDK(Application) once from its
 * Application.onCreate; the app key and the settings come from the manifest's meta-data
 * (see MOCAConfig).
 */
public class MOCA {

    private static final String VERSION = "2.0.0";

    private static LibContext _context;

    /**
     * Builds the SDK's managers, wires them to one context and starts the services that are on.
     */
    public static synchronized void initializeSDK(Application app) {
        // Together with synchronized, this makes initialization one-shot: a second or concurrent
        // call logs a warning and keeps the first context.
        if (_context != null) {
            MLog.w("MOCA SDK already initialized");
            return;
        }
        MOCAConfig config = new MOCAConfig(app);
        String appKey = config.getAppKey();
        // A key that is only whitespace counts as missing. _context stays null, so every getter
        // keeps returning null and the receiver keeps dropping broadcasts.
        if (appKey == null || appKey.trim().length() == 0) {
            MLog.e("Missing moca.APP_KEY meta-data in AndroidManifest.xml. MOCA SDK is not initialized.");
            return;
        }
        LibContext ctx = new LibContext(app, config);
        // The field is set before start(), so any code that calls MOCA's static getters while
        // start() runs already gets this context rather than null.
        _context = ctx;
        try {
            ctx.start();
            MLog.i("MOCA SDK %s initialized", VERSION);
        } catch (RuntimeException ex) {
            // Resetting the field lets a later initializeSDK call try again, and the exception
            // still reaches the app.
            _context = null;
            throw ex;
        }
    }

    public static boolean initialized() {
        return _context != null;
    }

    public static LibContext shared() {
        return _context;
    }

    public static MOCAProximityService getProximityService() {
        return _context != null ? _context.getProximityManager() : null;
    }

    public static Application getApplication() {
        return _context != null ? _context.getApplication() : null;
    }

    public static Context getApplicationContext() {
        return _context != null ? _context.getApplication().getApplicationContext() : null;
    }

    public static String getAppKey() {
        return _context != null ? _context.getAppKey() : null;
    }

    public static MOCAInstance getInstance() {
        return _context != null ? _context.getInstance() : null;
    }

    public static MOCAConfig getConfig() {
        return _context != null ? _context.getConfig() : null;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getPackageName() {
        // This needs an initialized SDK, because getApplication() returns null before that.
        return getApplication().getPackageName();
    }

    /**
     * The permission that receivers of the SDK's broadcasts must hold.
     */
    public static String getMOCAPermission() {
        // For a package named "com.example.app", the result is "com.example.app.permission.MOCA".
        return getPackageName() + ".permission.MOCA";
    }

    public static boolean hasLocationPermissions() {
        // Either the fine or the coarse location permission is enough to return true.
        return PermissionManager.isPermitted("android.permission.ACCESS_FINE_LOCATION")
                || PermissionManager.isPermitted("android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Syncs the proximity data from the cloud.
     */
    public static void performFetchWithCallback(MOCACallback<ProximityData> callback) {
        // Before initialization, or without a proximity manager, nothing is fetched and the
        // callback is never called.
        if (_context != null && _context.getProximityManager() != null) {
            _context.getProximityManager().fetchAsync(callback);
        }
    }

    /**
     * Runs the commands that remote pushes carry.
     */
    public static class Admin {

        /**
         * Commands match exactly and are case-sensitive. "sync" fetches proximity data with no
         * callback, "upload" goes to the storage manager, and "save" uploads the instance. Any
         * other word is logged and ignored.
         */
        public void executeCommand(String command) {
            MLog.i("Execute command '%s'", command);
            if ("sync".equals(command)) {
                performFetchWithCallback(null);
            } else if ("upload".equals(command)) {
                _context.getStorageManager().uploadAsync();
            } else if ("save".equals(command)) {
                _context.getInstance().uploadAsync();
            } else {
                MLog.w("Unknown command '%s'", command);
            }
        }
    }

    /**
     * Holds the SDK's managers and the state of the app they serve.
     */
    public static class LibContext implements MOCAContext, Application.ActivityLifecycleCallbacks {

        /**
         * The state is Starting until every step of start() has finished, and it stays Starting if
         * one of them throws.
         */
        public enum LibState { Starting, Ready }

        private final Application _app;
        private final MOCAConfig _config;
        private final Admin _admin = new Admin();
        /**
         * The state moves to Ready only at the end of start(); the managers below stay null until
         * start() builds them.
         */
        private LibState _state = LibState.Starting;
        private StorageManager _storage;
        private EventTracker _tracker;
        private ProfileTracker _profileTracker;
        private Instance _instance;
        private GeoManager _geoManager;
        private PushManager _pushManager;
        private ProximityManager _proximityManager;
        private Switchboard _switchboard;
        private Activity _topActivity;
        /**
         * The app counts as Background until the first activity resumes.
         */
        private ApplicationState _appState = ApplicationState.Background;

        LibContext(Application app, MOCAConfig config) {
            _app = app;
            _config = config;
        }

        /**
         * The lifecycle callbacks are registered first, so resumes that happen during start are
         * already recorded. The Switchboard is built and initialized only after all the managers
         * it can reach through this context exist. The session begins last, once everything is
         * wired.
         */
        void start() {
            _app.registerActivityLifecycleCallbacks(this);
            _storage = StorageManager.getOrCreateInstance(this);
            _storage.start();
            _tracker = EventTracker.getInstance(this);
            _profileTracker = ProfileTracker.getInstance(this);
            _instance = Instance.getOrCreateInstance(this);
            _geoManager = GeoManager.getInstance(this);
            _pushManager = new PushManager(this);
            _proximityManager = ProximityManager.getInstance(this);
            _switchboard = new Switchboard(this);
            _switchboard.initServices();
            _instance.beginSession();
            _state = LibState.Ready;
        }

        public LibState getState() {
            return _state;
        }

        @Override
        public String getAppKey() {
            return _config.getAppKey();
        }

        @Override
        public String getAppSecret() {
            return _config.getAppSecret();
        }

        @Override
        public Application getApplication() {
            return _app;
        }

        @Override
        public MOCAConfig getConfig() {
            return _config;
        }

        @Override
        public GeoManager getGeoManager() {
            return _geoManager;
        }

        @Override
        public EventTracker getTracker() {
            return _tracker;
        }

        @Override
        public PushManager getPushManager() {
            return _pushManager;
        }

        @Override
        public ProximityManager getProximityManager() {
            return _proximityManager;
        }

        @Override
        public ProfileTracker getProfileTracker() {
            return _profileTracker;
        }

        @Override
        public Instance getInstance() {
            return _instance;
        }

        @Override
        public Switchboard switchboard() {
            return _switchboard;
        }

        public StorageManager getStorageManager() {
            return _storage;
        }

        public String getGcmSender() {
            return _config.getGcmSender();
        }

        public Admin getAdmin() {
            return _admin;
        }

        public Activity getTopLevelActivity() {
            return _topActivity;
        }

        public ApplicationState getApplicationState() {
            return _appState;
        }

        /**
         * getActiveNetworkInfo() returns null when no network is active, and that case reports
         * false.
         */
        public boolean hasInternetConnection() {
            ConnectivityManager cm = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The activity that resumed most recently becomes the top activity, and the app counts
            // as Active.
            _topActivity = activity;
            _appState = ApplicationState.Active;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A pause from an activity other than the recorded one leaves the record alone. The
            // app still turns Background until the next resume.
            if (_topActivity == activity) {
                _topActivity = null;
            }
            _appState = ApplicationState.Background;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
