/*
 * Sets up global services when the process starts and acts as a static source of app-wide
 * settings. onCreate stores the application context first. It then prepares the location manager,
 * wipes stored content if the database model version changed, and starts crash reporting,
 * analytics, the image loader's disk cache and the MOCA and eMMa SDKs. Analytics, MOCA and eMMa
 * are skipped when their key resource is empty. The static getters read resources or shared
 * preferences through the stored context, so they only work after onCreate has run. As the MOCA
 * action listener, the class only logs most actions and turns custom actions into a notification
 * that opens the app when tapped.
 */
package com.quadedor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.crashlytics.android.Crashlytics;
import com.solvalio.android.eMMa;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCAProximityService;
import com.quadedor.manager.LanguageManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quadedor is the Base class for maintaining global application state.
 *
 */
public class Quadedor extends MultiDexApplication implements MOCAProximityService.ActionListener {
	/**
	 * Stays null when the analytics id resource is empty, so callers must check it before use.
	 */
	public static Tracker tracker;
	private static Context context;

	@Override
	public void onCreate() {
	    super.onCreate();
        // Assigned before every other step because checkDatabase, setupGlide, initGoogleAnalytics
        // and the static getters reach the context through this field or getAppContext.
        context = getApplicationContext();
	    QuadedorLocationManager.getInstance();
	    checkDatabase();
        Fabric.with(this, new Crashlytics());
	    initGoogleAnalytics();
	    setupGlide();
		setupEmmaService();
		setupMoca();
	}

	// Sets up the MOCA sdk if an app key is available
	private void setupMoca() {
		// An empty key leaves the SDK uninitialised. The listener is attached only when the SDK
		// returns a proximity service; without it, no action callbacks reach this class.
		if (getResources().getString(R.string.app_moca_appkey).length() > 0) {
			MOCA.initializeSDK(this);
			
			MOCAProximityService proxService = MOCA.getProximityService();
			if (proxService != null) {
				proxService.setActionListener(this);
			}
		}
	}
	
	private void setupGlide() {
	    // The guard stops Glide from being configured a second time once it is already set up.
	    if (!Glide.isSetup()) {
	        GlideBuilder glideBuilder = new GlideBuilder(this);

	        DiskCache diskCache;
	        // External app storage is used only when it is mounted and the app's external files
	        // directory resolves; otherwise the cache goes to internal storage. Both locations use
	        // a cache subfolder capped at 300 * 1024 * 1024 = 314,572,800 bytes (300 MiB).
	        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir(null) != null) {
	            diskCache = DiskLruCacheWrapper.get(new File(getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/cache/"), 300 * 1024 * 1024);
            } else {
                diskCache = DiskLruCacheWrapper.get(new File(context.getFilesDir().getAbsolutePath() + "/cache/"), 300 * 1024 * 1024);
            }

	        glideBuilder.setDiskCache(diskCache);
	        // Image resizing runs on a pool of five threads that takes jobs in FIFO priority
	        // order.
	        glideBuilder.setResizeService(new FifoPriorityThreadPoolExecutor(5));
	        Glide.setup(glideBuilder);
	    }
    }
	
	private void checkDatabase() {
		// Any stored model version other than 9 triggers a full reset. The content database is
		// deleted and preferences are cleared. Then the update date, content version and selected
		// language id are explicitly set to empty or zero.
		if (SharedPreferencesManager.getInstance().getDatabaseModelVersion() != 9) {
			// change in database model version. Delete old database and clear all stored data.
			Quadedor.getAppContext().deleteDatabase("CityContent.db");
			SharedPreferencesManager.getInstance().clearAll();
			SharedPreferencesManager.getInstance().setLastUpdateDate("");
			SharedPreferencesManager.getInstance().setLocalContentVersion(0);
			SharedPreferencesManager.getInstance().setSelectedLanguageId("");
		}
	}
	/*
	 * Initializes the google analytics engine
	 */
	private void initGoogleAnalytics() {
		String trackId = getAppContext().getString(R.string.app_analytics_id);
		// An empty id skips analytics entirely and leaves tracker null.
		if (trackId.length() > 0) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// Hits are batched locally and dispatched every 1800 seconds, that is every 30
			// minutes.
			analytics.setLocalDispatchPeriod(1800);
			tracker = analytics.newTracker(trackId);
			tracker.enableExceptionReporting(true);
			tracker.enableAdvertisingIdCollection(true);
			tracker.enableAutoActivityTracking(true);
		}
	}

	/**
	 * Setup the emma service. Should be called in the application onCreate() method
	 */
	private void setupEmmaService() {
		if (isEmmaServiceEnabled()) {
			eMMa.starteMMaSession(this, getEmmaServiceId());
		}
	}

	// Returns true if the emmaService is enabled inside the strings.xml
	private static boolean isEmmaServiceEnabled() {
		// True only for a non-null, non-empty id; the resource is read twice to decide.
		return getEmmaServiceId() != null && getEmmaServiceId().length() > 0; 
	}

	// Returns the emma service id from the string.xml
	private static String getEmmaServiceId() {
		return getAppContext().getString(R.string.app_emma_id);
	}

	public static Context getAppContext() {
		return Quadedor.context;
	}

	public static String getBuildName() {
		return "1.96.16";
	}

	public static boolean isAppPreviewer() {
		return "mallorcawifi".equals("previewer");
	}

	public static boolean isDebug() {
		return false;
	}

	public static String getLanguageId() {
		// Reads the selectedLanguageId entry from the preferences file named by the
		// app_preferences resource. It returns an empty string when nothing is stored, as after
		// the reset in checkDatabase.
		return getAppContext().getSharedPreferences(getAppContext().getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getString("selectedLanguageId", "");
	}

	public static String getAppId() {
		// Takes the first dot-separated label of the content host, so a host a.b.c yields a. A
		// host without dots is returned whole.
		return URLManager.getContentHost().split("\\.")[0];
	}

	public static String getUUID() {
		return Settings.System.getString(Quadedor.getAppContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	}

	public static String getGoogleApiProject() {
		return getAppContext().getString(R.string.app_google_gcm_project);
	}

	public static boolean isAppOnline() {
		return getAppContext().getResources().getBoolean(R.bool.app_content_only_online);
	}

	public static String getGoogleApiKey() {
		return getAppContext().getString(R.string.app_google_maps_key);
	}

	public static boolean showQuadedorLogo() {
		return false;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDensity() {
	    DisplayMetrics displayMetrics = getAppContext().getResources().getDisplayMetrics();
	    // Buckets densityDpi from the highest threshold down: 560 and above gives xxxhdpi, 400
	    // xxhdpi, 280 xhdpi, DENSITY_HIGH (240) hdpi, and anything lower mdpi. For example, 420
	    // dpi fails the 560 test and passes 400, giving xxhdpi.
	    return displayMetrics.densityDpi >= DisplayMetrics.DENSITY_560 ? "xxxhdpi" : displayMetrics.densityDpi >= DisplayMetrics.DENSITY_400 ? "xxhdpi" : displayMetrics.densityDpi >= DisplayMetrics.DENSITY_280 ? "xhdpi" : displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH ? "hdpi" : "mdpi";
	}
	
	public static boolean isEngelAndVölkers() {
		return "mallorcawifi".equals("engelandvolkers");
	}

	/**
	 * Apart from performCustomAction, the MOCA callbacks below only log their payload. This one
	 * reports true back to the SDK and the others report false.
	 */
	@Override
	public boolean displayNotificationAlert(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "displayNotificationAlert: " + data + " :D");
		return true;
	}

	@Override
	public boolean openUrl(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "openUrl: " + data);
		return false;
	}

	@Override
	public boolean showHtmlWithString(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "showHtmlWithString: " + data);
		return false;
	}

	@Override
	public boolean playVideoFromUrl(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "playVideoFromUrl: " + data);
		return false;
	}

	@Override
	public boolean displayImageFromUrl(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "displayImageFromUrl: " + data);
		return false;
	}

	@Override
	public boolean displayPassFromUrl(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "displayPassFromUrl: " + data);
		return false;
	}

	@Override
	public boolean addTag(MOCAAction mocaAction, String tag, String value) {
		LogManager.d(LogManager.TAG.MY_MOCA, "addTag: " + tag);
		return false;
	}

	@Override
	public boolean playNotificationSound(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "playNotificationSound: " + data);
		return false;
	}

	@Override
	public boolean performCustomAction(MOCAAction mocaAction, String data) {
		LogManager.d(LogManager.TAG.MY_MOCA, "performCustomAction: " + data);
		// Expects a JSON object with message, type and id. If one of these is missing or data is
		// not valid JSON, the outer catch logs the error, no notification is shown, and true is
		// still returned.
		try {
		    JSONObject jsonObject = new JSONObject(data);
		    String title = getString(R.string.app_name);
		    String message;

            try {
                // A message given as an object maps language keys to texts, such as
                // {"en":"Hi","es":"Hola"}. Its keys are collected, LanguageManager picks the best
                // one, and that key's text is used.
                JSONObject messageObject = jsonObject.getJSONObject("message");
                ArrayList<String> languages = new ArrayList<>();
                Iterator<String> iteratorKeys = messageObject.keys();
                while(iteratorKeys.hasNext()) {
                    String key = iteratorKeys.next();
                    languages.add(key);
                }

                String language = LanguageManager.getBestLanguageFromList(languages);
                message = messageObject.getString(language);
            } catch (JSONException e) {
                // Reached when message is not an object or the lookup inside it fails; message is
                // then read directly as a single value.
                message = jsonObject.getString("message");
            }

		    String type = jsonObject.getString("type");
		    String id = jsonObject.getString("id");

            // Tapping the notification opens SplashActivity with the deep-link action and the
            // type, id and message extras.
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setAction("com.appcadia.DEEP_LINKING");
            intent.putExtra("type", type);
            intent.putExtra("id", id);
            intent.putExtra("message", message);
            // Request code 0 and the fixed notification id 100 mean each new custom action
            // replaces the previous notification, and its extras (FLAG_UPDATE_CURRENT).
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses the device's default notification sound. Auto-cancel removes the notification
            // once tapped, and BigTextStyle lets a long message expand past one line.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_stat_notification)
                            .setSound(alarmSound)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message));

            // Sets an ID for the notification
            int mNotificationId = 100;
            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        } catch(JSONException e) {
		    e.printStackTrace();
        }

        return true;
	}
}
