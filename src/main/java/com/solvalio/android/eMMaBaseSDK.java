/*
 * Collects device, user and location fields into maps keyed by eMMaServerKeys names, wraps them as
 * JSON with the app credentials and an operation name, and sends them through callURL. callURL
 * numbers and persists status-type requests, then runs them or holds them until an advertising id
 * is stored. Replies return through onRemoteCallComplete, which sends JSON replies to
 * treatDataResponse by webservice id and queues failures for timer-driven retries.
 * starteMMaSession must come first: its background task stores the id, creates or updates the
 * user, then calls initeMMa. State is static and shared: the last Activity, delegates, queues and
 * the preferences file keMMaFilesName.
 */
package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableRow;

import com.solvalio.android.eMMaServerKeys.ServerKey;
import com.solvalio.android.eMMaServerKeys.ServerKeyNotFound;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost everything is static; only serverKeys and kWebServiceURL live on the singleton. Static
 * methods reach that singleton through getInstance() whenever they need a key name, so the key
 * table is shared by every caller.
 */
public class eMMaBaseSDK {
	private static RelativeLayout rl;
	private static WebView webview;
	private static eMMaAdBall adBall;
	private static eMMaBanner adBanner;
	/**
	 * Translates ServerKey constants into the string names used in payloads and extras maps.
	 * getServerKeys creates it lazily, and getKey replaces it once if a lookup fails.
	 */
	private eMMaServerKeys serverKeys;
	/**
	 * Gates the Log helper below; when false, nothing is written and getKey is not consulted for
	 * the tag.
	 */
	private static boolean enableLog;
	/**
	 * Starts true, so initeMMa asks for location unless disableReportLocation runs before the
	 * background start-up task finishes and calls initeMMa.
	 */
	private static boolean trackLocation = true;
	private static boolean adTrackerEnabled = false;
	/**
	 * Set by every startPushSystem variant; the kGetGCMProjectID handler goes on to registration
	 * only when this is true, so a project id reply alone does not register the device.
	 */
	private static boolean continuePushSystem = false;
	/**
	 * Guards GetGoogleAIDAsync so that a second task started while one is still looking up the id
	 * does nothing.
	 */
	private static boolean recoveringAID = false;
	/**
	 * Set by continuePushSystem; once true, onStart stops counting activities and stops fetching
	 * the last push, because the push-opened activity already handles it.
	 */
	private static boolean pushActivityOpened = false;
	/**
	 * Incremented only by onStart and never lowered here (onStop does not touch it), so only the
	 * first and second onStart calls can trigger a last-push fetch.
	 */
	private static int numActivity = 0;
	/**
	 * Non-null while retries are scheduled; checkTimerStatus creates it when failures exist and
	 * cancels it when both failure lists are empty.
	 */
	private static Timer timer;
	/**
	 * In-memory copy of the time of the last error report; 0 means not yet loaded, and
	 * sendErrorForWS then reads it from preferences.
	 */
	private static long lastTimeError;
	/**
	 * Server-assigned user id cached from preferences; 0 means unknown, which makes callURL omit
	 * the SDK user id parameter and updateUserWithExtras ask the server for user info.
	 */
	private static int eMMaInternalID;
	/**
	 * Merged JSON text of everything sent about the user plus what the server returned;
	 * saveInternalData keeps it equal to the stored preference value.
	 */
	private static String eMMaInternalData;
	/**
	 * Requests being retried in the current restartFailed pass; new failures go to the temporal
	 * list instead, so this list is not changed while it is iterated.
	 */
	private static ArrayList<eMMaCustomRequest> failedRequests;
	/**
	 * Failures collected between retry passes; restartFailed moves them into failedRequests at the
	 * start of each pass.
	 */
	private static ArrayList<eMMaCustomRequest> temporalFailedRequests;
	/**
	 * True after a push with a URL was opened; while true, a webview promo reply is not shown, so
	 * the rich push is not covered. checkForWebview resets it after sending.
	 */
	private static boolean richPushShown;
	/**
	 * Set when getUserInfo must wait for the server; the kUpdateUser handler answers the delegate
	 * and clears it.
	 */
	private static boolean pendingUserInfo;
	/**
	 * Same waiting flag as pendingUserInfo, but for getUserID.
	 */
	private static boolean pendingUserID;
	/**
	 * True while a request that asks the server for user info is outstanding; it stops getUserID
	 * and getUserInfo from sending a second such request.
	 */
	private static boolean askingeMMaData;
	/**
	 * Receives coupon results; each coupon call replaces it, and status-type coupon replies clear
	 * it after a failure callback.
	 */
	private static eMMaCouponsInterface couponsResponseHandler = null;
	/**
	 * The order being built by startOrder and addProduct; trackOrder sends it without clearing it,
	 * and the next startOrder replaces it.
	 */
	private static eMMaOrder currentOrder;
	/**
	 * Request sequence number, persisted under kIdRequest after every increment so ids keep rising
	 * across restarts while the pending file survives.
	 */
	private static int idRequest;
	/**
	 * In-memory pending request table, loaded lazily from pending.plist by getPendingRequests and
	 * written back by savePending.
	 */
	private static eMMaPendingRequests pendingRequests;

	/**
	 * Receives the tag and text of each push handled by treatPushWithMessage; set from the
	 * Activity passed to the push start calls when it implements the interface.
	 */
	private static eMMaNotificationInterface delegate;
	/**
	 * Passed to the webview opened for a rich push, so link clicks inside it reach the app.
	 */
	private static eMMaWebViewInterface pushviewDelegate;
	/**
	 * Set by getUserID and getUserInfo; the kUpdateUser handler calls it when a pending request is
	 * satisfied.
	 */
	private static eMMaUserInfoInterface userInfoDelegate;
	/**
	 * Delegate handed to the promo webview built in the kWebView handler; set on each
	 * checkForWebview call, possibly to null.
	 */
	private static eMMaWebViewInterface webviewDelegate;
	/**
	 * Delegate handed to the eMMaBanner built in the kBanner handler.
	 */
	private static eMMaWebViewInterface bannerDelegate;
	/**
	 * Delegate handed to the eMMaAdBall built in the kAdBall handler.
	 */
	private static eMMaWebViewInterface adBallDelegate;
	/**
	 * Told the new registration id in onDeviceRegistered before the token is sent to the server.
	 */
	private static eMMaGCMRegistrationInterface gcmRegisterDelegate;
	/**
	 * Receives the promo URL, tab name and image URL when a tab promo is requested for a fragment.
	 */
	private static eMMaPromoFragmentInterface fragmentDelegate;
	private String kWebServiceURL=null;

	private static eMMaBaseSDK sharedInstance = null;

	/**
	 * Last Activity handed to the SDK. Methods without a context argument (trackEvent(String),
	 * addProduct, closeAdBall, isOnline, the timer) use it, and many public methods test
	 * isEnabledeMMa against it before storing the new Activity, so on a first call it may still be
	 * null.
	 */
	static Activity context;
	/**
	 * Application context stored by starteMMaSession; loadPendingRequests reads the pending file
	 * through it, so before that call loading fails and an empty table is used.
	 */
	private static Context appContext;
	private static final String keMMaVersion = "2.4.1";
	/**
	 * Retry period for the failed-request timer: 60 * 1000 = 60000 ms, one minute.
	 */
	private static final long keMMaTimerInterval = 60 * 1000;

	/**
	 * Location fields below are shared with the location listener; addUserInfoKeys copies them
	 * into payloads and the promo filters compare country and city against them.
	 */
	static String country;
	static String city;
	static String state;
	static double latitude;
	static double longitude;
	static String geolocation;

	/**
	 * Error codes stored in details.errorType: 1 when a JSON reply is unusable, 2 when the HTTP
	 * call failed; status replies store the status number itself.
	 */
	private static final int eMMaErrorJSONInvalid = 1;
	private static final int eMMaErrorHTTP = 2;

	/**
	 * Webservice ids travel with each request as idws. treatDataResponse picks its case by them,
	 * addFailRequest never queues kErrorWebservice, and repeatPendingRequests skips kWebView and
	 * kTabBarView.
	 */
	private static final int kNewUser = 1;
	private static final int kNewRegister = 2;
	private static final int kFirstLogin = 3;
	private static final int kUpdateUser = 4;
	private static final int kWebView = 5;
	private static final int kAddPurchase = 6;
	private static final int kUpdatePurchase = 7;
	static final int kErrorWebservice = 8;
	private static final int kTabBarView = 9;
	private static final int kGetLastPush = 10;
	private static final int kSetPushViewed =11;
	private static final int kGetGCMProjectID = 12;
	private static final int kDeleteToken = 13;
	private static final int kTrackEvent= 14;
	private static final int kAdBall = 15;
	private static final int kBanner = 16;
	private static final int kGetCoupons = 17;
	private static final int kRedeemCoupon = 18;
	private static final int kCheckForStrip = 19;
	private static final int kCancelCoupon = 20;
	private static final int kGetCoupon = 21;
	private static final int kGetCouponValidRedeem = 22;
	private static final int kCommunicationClicked = 23;

	/**
	 * Preference keys, all stored in the file named keMMaFilesName.
	 */
	private static final String keMMaLastPushId = "keMMaLastPushId";
	private static final String keMMaApiKey = "eMMa_Api_Key";
	private static final String keMMaApiUser = "eMMa_Api_User";
	private static final String keMMaAlreadyStarted = "eMMa_Already_Started";
	private static final String keMMaDeviceID = "eMMa_DeviceID";
	private static final String keMMaPushPending="eMMaPushPending";
	private static final String keMMaError = "error_eMMa";
	private static final String keMMaGCMSenderId = "eMMaGCMSenderId";
	private static final String keMMaLastDisabledApi = "eMMa_Last_Disabled_API";
	private static final String keMMaInternalData = "eMMa_Internal_Data";
	private static final String keMMaLastTimeKey = "eMMa_LastTime_Key";
	private static final String keMMaUUID = "eMMa_GoogleAID";
	/**
	 * Private file holding the serialized Activity class that notifications start.
	 */
	private static final String keMMaC2DMStartClassFile = "eMMaC2DMStartClass.cl";
	private static final String keMMaUserID = "eMMa_UserID";
	private static final String keMMaUserMail = "eMMa_User_Mail";
	private static final String keMMaInternalID = "eMMa_Internal_ID";
	/**
	 * Private file holding the serialized list of push ids already handled.
	 */
	private static final String keMMaidPushSeen = "eMMa_id_Push_Seen.list";
	private static final String keMMaActive = "eMMa_Is_Active";
	private static final String keMMaPushTokenRegistered = "eMMa_Push_Token_Registered";
	/**
	 * Build number sent as SDKBUILD in every base payload.
	 */
	private static final int keMMaBuild= 51;
	private static final String keMMaIconNotification = "eMMaNotificationIdIconString";
	private static final String keMMaShowCustomNotification = "eMMaShowCustomNotification";
	static final String keMMaFilesName = "keMMaFilesName";
	private static final String kIdRequest = "eMMa_idRequest";
	/**
	 * Private file holding the serialized pending request table.
	 */
	private static final String kPendingFileName = "pending.plist";
	
	/**
	 * Reply kinds: JSON replies are parsed and routed by treatDataResponse; status replies are
	 * parsed as an integer code. callURL persists only status-type requests.
	 */
	static final int eMMaJSONResponse = 0;
	static final int eMMaStatusResponse = 1;

	/**
	 * Keys under which a received push waits in preferences until the user opens it.
	 */
	private static final String keMMaNotificationId = "eMMaNotificationId";
	private static final String keMMaNotificationMessage = "eMMaNotificationMessage";
	private static final String keMMaNotificationProductId = "eMMaNotificationProductId";
	private static final String keMMaNotificationUrl = "eMMaNotificationUrl";
	private static final String keMMaNotificationRichPictureUrl = "eMMaNotificationRichPictureUrl";
	private static final String keMMaStartFromNotification = "eMMaStartFromNotification";

	/**
	 * Creates the shared instance on first use; later calls return the same object.
	 */
	public static eMMaBaseSDK getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new eMMaBaseSDK();
		}
		return sharedInstance;
	}

	/**
	 * Runs on the main thread after the advertising id is stored. The order matters: the enabled
	 * check may re-enable after an app key change, pending requests are replayed before new ones,
	 * the timer starts, the session-start event is sent, then the push project id is requested. A
	 * disabled state instead clears pending and failed requests.
	 */
	private void initeMMa(Context ctx) {
		if (isEnabledeMMa(ctx, true)) {
			if (trackLocation)
				this.trackLocation(ctx);
			// Replays persisted requests younger than the age limit, skipping webview and tab
			// requests, then empties the table.
			repeatPendingRequests(ctx, false);
			initTimer();
			try {
				// The event name comes from the key table; if it is not configured nothing is sent
				// and only a log line is written.
				trackEvent(ctx, eMMaBaseSDK.getInstance().getServerKeys().getKeyValue(ServerKey.START_SESSION));
			} catch (ServerKeyNotFound e) {
				Log("ERROR: Key not configured");
			}
			getGCMProjectID(ctx);
		} else {
			disableeMMa(ctx);
		}
	}
	
	/**
	 * Entry point for the whole SDK. It only prepares keys, stores the application context and the
	 * split app key, and starts the background task; every request and initeMMa follow from that
	 * task.
	 */
	public static void starteMMaSession(Application ctx, String appKey){
		// Key table must exist before Log, because Log asks getKey for its tag.
		if(eMMaBaseSDK.getInstance().serverKeys==null){
			eMMaBaseSDK.getInstance().setServerKeys(new eMMaServerKeys());
		}
		Log("Starting eMMa session");
		appContext = ctx;
		// Must run before the background task, since every request reads apiUser and apiKey from
		// preferences.
		generateApiKeyAndApiUserFrom(ctx, appKey);
		new GetGoogleAIDAsync().execute(ctx);
	}

	public void setWebServiceURL(String url) {
		kWebServiceURL = url;
	}

	public String getWebServiceURL() {
		return kWebServiceURL;
	}

	/**
	 * <h1>Stops all the geolocation calls inside of our SDK.</h1>
	 */
	public static void disableReportLocation() {
		trackLocation = false;
	}

	/**
	 * <h1>Starts the geolocation</h1>
	 */
	private static void trackLocation(Context context) {
		// Fine permission path: use the last GPS fix, else the last network fix, store coordinates
		// and start reverse geocoding, then register the listener on both providers. Coarse
		// permission path: network fix only, without reverse geocoding. With neither permission
		// nothing happens.
		if (checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			try {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception ex1) {
				Log("Not able to use gps");
			}
			// The same listener object receives updates from both providers, so whichever reports
			// later overwrites the shared coordinates.
			eMMaLocation ll = new eMMaLocation(context, lm, 15000);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				ll.setLocation(location);
				ll.reverseGeocoding();
			} else {
				Location l = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (l != null) {
					latitude = l.getLatitude();
					longitude = l.getLongitude();
					ll.setLocation(l);
					ll.reverseGeocoding();
				}
			}
			try {
				// requestLocationUpdates takes milliseconds and metres: 3600000 ms is one hour,
				// and at least 50 m of movement is required between updates.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						3600000, 50, ll);
			} catch (Exception ex1) {
				Log("Not able to use gps");
			}
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						3600000, 50, ll);
			} catch (Exception ex1) {
				Log("Not able to get current location by NETWORK_PROVIDER");
			}
		} else {
			if (checkPermission(context,
					"android.permission.ACCESS_COARSE_LOCATION")) {
				LocationManager lm = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Location l = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				eMMaLocation ll = new eMMaLocation(context, lm, 15000);
				if (l != null) {
					latitude = l.getLatitude();
					longitude = l.getLongitude();
					ll.setLocation(l);
				}
				try {
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							3600000, 50, ll);
				} catch (Exception ex1) {
					Log("Not able to get current location by NETWORK_PROVIDER");
				}
			}
		}
	}

	/**
	 * <h1>Checks the current eMMa SDK version</h1>
	 */
	public static String getSDKVersion() {
		return keMMaVersion;
	}

	/**
	 * <h1>Enables or disables the debugs of the eMMa SDK</h1>
	 */
	public static void setDebuggerOutput(boolean visible) {
		enableLog = visible;
	}

	/**
	 * <h1>Requests the current UserID to the server</h1>
	 */
	public static void getUserID(Activity ctx) {
	    // Answers from the cached id when one is stored; otherwise marks the request pending and,
	    // unless a user-info request is already outstanding, sends one whose reply is handled by
	    // the kUpdateUser case. The Activity must implement eMMaUserInfoInterface, or only a log
	    // line results.
	    if(isEnabledeMMa(context, false)) {
			if(ctx instanceof eMMaUserInfoInterface) {
				userInfoDelegate = (eMMaUserInfoInterface) ctx;
				if (loadInternalID(ctx)) {
					userInfoDelegate.OnGetUserID(eMMaInternalID);
				} else {
					pendingUserID = true;
					if (!askingeMMaData)
						updateUser(ctx, true);
				}
			} else {
				Log("getUserId: context is not an eMMaUserInfoInterface!");
			}
	    }
	}

	/**
	 * <h1>Requests the current UserInfo to the server</h1>
	 */
	public static void getUserInfo(Activity ctx) {
		if(isEnabledeMMa(context, false)) {
			if(ctx instanceof eMMaUserInfoInterface) {
				userInfoDelegate = (eMMaUserInfoInterface) ctx;
				// Both the id and the stored user data must be present to answer at once; missing
				// either one sends the same user-info request as getUserID.
				if (loadInternalID(ctx) && loadInternalUserInfo(ctx)) {
					try {
						userInfoDelegate.OnGetUserInfo(new JSONObject(eMMaInternalData));
					} catch (JSONException e) {
						Log("JSON exception: "+eMMaInternalData);
					}
				} else {
					pendingUserInfo = true;
					if (!askingeMMaData)
						updateUser(ctx, true);
				}
			} else {
				Log("getUserInfo: context is not an eMMaUserInfoInterface!");
			}
		}
	}

	/**
	 * <h1>Sends an event to our servers to track anything via the eMMa SDK</h1>
	 */
	public static void trackEvent(String event){
		// Uses the last Activity stored in context, so this form needs an earlier call that set
		// it.
		trackEvent(context, event);
	}
	
	/**
	 * Sends an event as a status-type request, so it is persisted and can be replayed after a
	 * restart. Names over 255 characters are cut, for example a 300-character name keeps
	 * characters 0 to 254; an empty name is logged and dropped.
	 */
	public static void trackEvent(Context c,String event) {
		try {
			if(isEnabledeMMa(c, false)) {
				if (event.length() > 0) {
					if (event.length() > 255) {
						event = event.substring(0, 255);
						Log("Your event is larger than 255 characters. It will be shortened:" + event);
					}
					String udid = getUUID(c);
					String deviceid = getDeviceID(c);
					String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
					Map<String, Object> dic = new HashMap<String, Object>();
					dic.put(getKey(ServerKey.UDID), udid);
					dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
					dic.put(getKey(ServerKey.DEVICE), model);
					dic.put(getKey(ServerKey.EVENT_NAME), event);
					dic.put(getKey(ServerKey.TIMESTAMP),
							getTimeStamp());
					addUserInfoKeys(dic);
					if (dic != null) {
						try {
							JSONObject json = new JSONObject(dic);
							Map<String, String> param = new HashMap<String, String>();
							param.put("apiUser", getApiUser(c));
							param.put("apiKey", getApiKey(c));
							param.put("operation", getKey(ServerKey.TRACKEVENT));
							param.put("json", json.toString());
							Map<String, Object> extrasFinal = new HashMap<String, Object>();
							// This marker travels as userInfo of the request and lets the
							// completion hooks tell an event from other calls.
							extrasFinal.put(
									getKey(ServerKey.TRACKEVENT), "1");
							callURL(
									c,
									param,
									eMMaStatusResponse,
									extrasFinal,
									kTrackEvent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					Log("Event Name lenght=0. Not tracking");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private static String getKey(ServerKey key) {
        return getKey(key, false);
    }

    /**
     * Looks up a key name. On ServerKeyNotFound it replaces the key table with a fresh one and
     * tries once more; a second miss, or a NullPointerException, yields "Default_Key". For
     * example, a key missing from both tables returns "Default_Key" after one rebuild.
     */
    private static String getKey(ServerKey key, boolean afterRetry) {
        try
        {
            return eMMaBaseSDK.getInstance().getServerKeys().getKeyValue(key);
        }
        catch (ServerKeyNotFound serverKeyNotFound) {
            if (!afterRetry)
            {
                eMMaBaseSDK.getInstance().setServerKeys(new eMMaServerKeys());
                return getKey(key, true);
            }
        }
        catch (NullPointerException npe) {
            Log("SeverKeys: " + eMMaBaseSDK.getInstance().getServerKeys());
        }

        return "Default_Key";
    }

	/**
	 * <h1>Logs in the current user within the eMMa SDK</h1>
	 */
	public static void loginUserID(Activity c, String userId, String mail, Map<String, String> extras) {
		try {
			if(isEnabledeMMa(context, false) ) {
				if (extras != null) {
					Set<String> extraskeys = extras.keySet();
					for (String e:extraskeys ) {
						if (eMMaBaseSDK.getInstance().serverKeys.isReservedKey(e)) {
							Log("Tag "+e+" invalid. Use another key name not reserved by eMMa");
							return;
						}
					}
				}
				// Stored only after the reserved-key check, so a rejected call leaves the previous
				// Activity in place.
				context = c;
				String udid = getUUID(c);
				String deviceid = getDeviceID(c);
				String model = (Build.MODEL == null ? "Undefined"
						: Build.MODEL);

				boolean correctParameters = false;
				Map<String, Object> dic = new HashMap<String, Object>();
				String finalMail = null;
				String finalUserId = null;
				if (userId != null && mail != null) {
					correctParameters = true;
					finalMail = mail;
					finalUserId = userId;
					dic.put(getKey(ServerKey.UDID), udid);
					dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
					dic.put(getKey(ServerKey.DEVICE), model);
					dic.put(getKey(ServerKey.CUSTOMER_ID), userId);
					dic.put(getKey(ServerKey.EMAIL), mail);
				} else {
					// Index 0 holds the mail and index 1 the user id, each "Undefined" when not
					// stored; only the id decides whether the stored pair is usable.
					String[] emailAndCustomerId = getUserMailAndID(c);
					if (!emailAndCustomerId[1].equals("Undefined")) {
						correctParameters = true;
						finalMail = emailAndCustomerId[0];
						finalUserId = emailAndCustomerId[1];
						dic.put(getKey(ServerKey.UDID), udid);
						dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
						dic.put(getKey(ServerKey.DEVICE), model);
						dic.put(getKey(ServerKey.CUSTOMER_ID), finalUserId);
						dic.put(getKey(ServerKey.EMAIL), finalMail);
					}
				}

				if (correctParameters) {

					addUserInfoKeys(dic);
					if(dic!=null) {
						try {
							JSONObject json =new JSONObject(dic);
							Map<String, String> param = new HashMap<String, String>();
							param.put("apiUser", getApiUser(c));
							param.put("apiKey", getApiKey(c));
							param.put("operation", getKey(ServerKey.FIRSTLOGIN));
							param.put("json", json.toString());
							Map<String, Object> extrasFinal = new HashMap<String, Object>();
							// These entries are read back by setUserAndMailIfNecessary under the
							// literal names "userId", "mail", "login" and "extras", so the key
							// table must map to those names.
							extrasFinal.put(getKey(ServerKey.USERID), finalUserId);
							extrasFinal.put(getKey(ServerKey.MAIL), finalMail);
							extrasFinal.put(getKey(ServerKey.LOGIN), "1");
							if (extras != null) {
								extrasFinal.put(getKey(ServerKey.EXTRAS), extras);
							}
							callURL(c,param,eMMaStatusResponse,extrasFinal,kFirstLogin);
						}catch(Exception e){}
					}
				}
			}
		} catch(Exception e) {
			Log("Error login User "+e.getMessage());
		}
	}
	
	/**
	 * <h1>Logs in the current user within the eMMa SDK</h1>
	 */
	public static void loginUserID(Activity c, String userId, String mail) {		
		loginUserID(c, userId, mail, null);
	}

	/**
	 * Coordinates are added when either is non-zero, so only an exact (0, 0) is left out; city,
	 * country, state and geolocation are added when set. Values are sent as strings, for example
	 * latitude 40.5 as "40.5".
	 */
	private static void addUserInfoKeys(Map<String, Object> dic)
    {
        if (latitude != 0 || longitude != 0)
        {
            dic.put(eMMaBaseSDK.getKey(ServerKey.LATITUDE), String.valueOf(latitude));
            dic.put(eMMaBaseSDK.getKey(ServerKey.LONGITUDE), String.valueOf(longitude));
        }
        if (city != null)
        {
            dic.put(eMMaBaseSDK.getKey(ServerKey.CITY), city);
        }
        if (country != null)
        {
            dic.put(eMMaBaseSDK.getKey(ServerKey.COUNTRY), country);
        }
        if (state != null)
        {
            dic.put(eMMaBaseSDK.getKey(ServerKey.STATE), state);
        }
        eMMaBaseSDK.Log("Registering User (ID=2) withParam:" + dic.toString());
        if (geolocation != null)
            dic.put(eMMaBaseSDK.getKey(ServerKey.GEOLOCATION), geolocation);
    }
	
	/**
	 * <h1>Logs in the current user within the eMMa SDK</h1>
	 */
	public static void loginDefault(Activity c){
		// Passing nulls makes loginUserID fall back to the mail and id stored by an earlier login
		// or register.
		loginUserID(c, null, null, null);
	}

	/**
	 * <h1>Assigns a User to the current Device within the eMMa server</h1>
	 */
	public static void registerUserID(Activity c, String userId, String mail, Map<String, String> extras) {
		if(isEnabledeMMa(context, false)){
			if (extras != null) {
				Set<String> extraskeys = extras.keySet();
				for (String e:extraskeys ) {
					if (eMMaBaseSDK.getInstance().getServerKeys().isReservedKey(e)) {
						Log("Tag "+e+" invalid. Use another key name not reserved by eMMa");
						return;
					}
				}
			}
			context = c;
			String udid = getUUID(c);
			String deviceid = getDeviceID(c);
			String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
			Map<String, Object> dic = new HashMap<String, Object>();
			dic.put(getKey(ServerKey.UDID), udid);
			dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
			dic.put(getKey(ServerKey.DEVICE), model);
			dic.put(getKey(ServerKey.CUSTOMER_ID), userId);
			dic.put(getKey(ServerKey.EMAIL), mail);
			dic.put(getKey(ServerKey.TIMESTAMP),
					getTimeStamp());
			addUserInfoKeys(dic);
			if(dic!=null) {
				try {
					JSONObject json =new JSONObject(dic);
					Map<String, String> param = new HashMap<String, String>();
					param.put("apiUser", getApiUser(c));
					param.put("apiKey", getApiKey(c));
					param.put("operation", getKey(ServerKey.NEWREGISTER));
					param.put("json", json.toString());
					Map<String, Object> extrasFinal = new HashMap<String, Object>();
					extrasFinal.put(getKey(ServerKey.USERID), userId);
					extrasFinal.put(getKey(ServerKey.MAIL), mail);
					extrasFinal.put(getKey(ServerKey.REGISTER), "1");
					if (extras != null) {
						extrasFinal.put(getKey(ServerKey.EXTRAS), extras);
					}
					callURL(c,param,eMMaStatusResponse,extrasFinal,kNewRegister);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <h1>Assigns a User to the current Device within the eMMa server</h1>
	 */
	public static void registerUserID(Activity c, String userId, String mail) {
		registerUserID(c, userId, mail, null);
	}

	/**
	 * <h1>Updates the current User within the eMMa server</h1>
	 */
	public static void trackExtraUserInfo(Activity c, Map<String, String> info) {
		try {
			if (isEnabledeMMa(c, false)) {
				if (info != null) {
					Set<String> extraskeys = info.keySet();
					for (String e : extraskeys) {
						if (eMMaBaseSDK.getInstance().getServerKeys().isReservedKey(e)) {
							Log("Tag " + e
									+ " invalid. Use another key name not reserved by eMMa");
							return;
						}
					}
				}

				Log("Tracking extra info");
				context = c;
				if (info != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					for (Map.Entry<String, String> entry : info.entrySet()) {
						map.put(entry.getKey(), entry.getValue());
					}
					updateUserWithExtras(c, map, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call from each Activity's onStart. Example: the first call sets the count to 1 and fetches
	 * the last push 5000 ms later if the count is still 1 and no push activity opened; a second
	 * call fetches at once; later calls fetch nothing. The Handler binds to the calling thread's
	 * Looper.
	 */
	public static void onStart(final Activity context) {
		eMMaBaseSDK.context = context;
		eMMaSessionManager.getInstance().startActivity(context);
		if (!pushActivityOpened) {
			numActivity++;
			if (numActivity == 1) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (numActivity == 1 && !pushActivityOpened)
							getLastPushNotifications(context);
					}
				}, 5000);
			} else if (numActivity == 2 && !pushActivityOpened) {
				getLastPushNotifications(context);
			}
		}
	}

	/**
	 * Only the session manager is told; the activity count is left unchanged.
	 */
	public static void onStop(Activity context) {
		eMMaSessionManager.getInstance().stopActivity(context);
	}

	/**
	 * Replaces any order in progress. The customer id comes from the argument or else from the
	 * stored login; with neither, no order is created and later addProduct and setCurrency calls
	 * only log an error.
	 */
	public static void startOrder(Activity c, String orderId, String customerId, float totalPrice, String currencyCode, String coupon, Map<String, String> extras) {
		if (isEnabledeMMa(context, false)) {
			context = c;
			Log("Starting order");
			if (currentOrder != null) {
				Log("Emptying previous order");
				currentOrder = null;
			}
			String[] emailAndCustomerId; 
			String finalCustomerId = null;
			if (customerId != null) {
				finalCustomerId = customerId;
			} else {
				emailAndCustomerId = getUserMailAndID(c);
				if (!emailAndCustomerId[1].equals("Undefined")) {
					finalCustomerId = emailAndCustomerId[1];
				}
			}
			if (finalCustomerId != null) {
				Log("Creating order for customerID:" + finalCustomerId);
				currentOrder = new eMMaOrder(orderId, finalCustomerId, totalPrice, currencyCode, coupon, extras);
			}
		}
	}

	public static void startOrder(Activity c, String orderId, String customerId, float totalPrice, Map<String, String> extras) {
		startOrder(c, orderId, customerId, totalPrice, null, null, extras); 
	}

	public static void startOrder(Activity c, String orderId, String customerId, float totalPrice, String currencyCode, String coupon) {
		startOrder(c, orderId, customerId, totalPrice, currencyCode, coupon, null); 
	}

	public static void startOrder(Activity c, String orderId, String customerId, float totalPrice) {
		startOrder(c, orderId, customerId, totalPrice, null, null); 
	}

	public static void startOrder(Activity c, String orderId, float totalPrice) {
		startOrder(c, orderId, null, totalPrice, null, null); 
	}

	public static void startOrder(Activity c, String orderId, float totalPrice, String currencyCode, String coupon, Map<String, String> extras) {
		startOrder(c, orderId, null, totalPrice, currencyCode, coupon, extras); 
	}

	public static void startOrder(Activity c, String orderId, float totalPrice, String currencyCode, String coupon) {
		startOrder(c, orderId, null, totalPrice, currencyCode, coupon, null); 
	}

	public static void startOrder(Activity c, String orderId, float totalPrice, Map<String, String> extras) {
		startOrder(c, orderId, null, totalPrice, null, null, extras); 
	}
	
	/**
	 * Needs an order from startOrder; without one the product is dropped with a log line.
	 */
	public static void addProduct(String productId, String name, float qty, float price, Map<String, String> extras) {
		if (isEnabledeMMa(context, false)) {
			if (currentOrder != null) {
				currentOrder.addProduct(productId, name, qty, price, extras);
				Log("Product added. CurrentOrder:" + currentOrder.toMap().toString());
			} else {
				Log("Error: Order not started");		
			}
		}
	}

	public static void addProduct(String productId, String name, float qty, float price) {
		addProduct(productId, name, qty, price, null);
	}

	public static void setCurrency(String currency) {
		if (isEnabledeMMa(context, false)) {
			if (currentOrder != null) {
				currentOrder.setCurrency(currency);
			} else {
				Log("Error: Order not started");		
			}
		}
	}

	/**
	 * Sends the current order merged into the device payload, with the list of push ids seen so
	 * far, as a status-type request. The order itself stays in currentOrder.
	 */
	public static void trackOrder(Activity c) {
		if (isEnabledeMMa(context, false)) {
			context = c;
			String udid = getUUID(c);
			String deviceid = getDeviceID(c);
			String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
			Map<String, Object> dic = new HashMap<String, Object>();
			dic.put(getKey(ServerKey.UDID), udid);
			dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
			dic.put(getKey(ServerKey.DEVICE), model);
			dic.put(getKey(ServerKey.TIMESTAMP), getTimeStamp());
			Map<String, Object> orderDic = parseOrderToMap();
			if (orderDic != null)
				dic.putAll(orderDic);
			// Reading the list also deletes its file, so each seen id is reported with one order
			// only, and the duplicate check in push handling starts from an empty list again.
			ArrayList<String> pushId=getUserPushId(c);
			if (pushId != null && pushId.size() > 0) {
				dic.put(getKey(ServerKey.PUSHID), new JSONArray(pushId));
			}
			addUserInfoKeys(dic);
			if(dic!=null) {
				try {
					JSONObject json =new JSONObject(dic);
					Map<String, String> param = new HashMap<String, String>();
					param.put("apiUser", getApiUser(c));
					param.put("apiKey", getApiKey(c));
					param.put("operation", getKey(ServerKey.ADDPURCHASE));
					param.put("json", json.toString());
					Map<String, Object> extrasFinal = new HashMap<String, Object>();
					extrasFinal.put(getKey(ServerKey.REGISTER), "1");
					callURL(c,param,eMMaStatusResponse,null,kAddPurchase);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Needs a stored customer id; without a prior login or register nothing is sent. The order is
	 * marked with state "1" through the purchase update operation.
	 */
	public static void cancelOrder(Activity c, String orderId) {
		if (isEnabledeMMa(context, false)) {
			context = c;
			String[] emailAndCustomerId = getUserMailAndID(c); 
			if (!emailAndCustomerId[1].equals("Undefined")) {
				String customerId = emailAndCustomerId[1];
				String udid = getUUID(c);
				String deviceid = getDeviceID(c);
				String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
				Map<String, String> dic = new HashMap<String, String>();
				dic.put(getKey(ServerKey.UDID), udid);
				dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
				dic.put(getKey(ServerKey.DEVICE), model);
				dic.put(getKey(ServerKey.ORDER_ID), orderId);
				dic.put(getKey(ServerKey.CUSTOMER_ID), customerId);
				dic.put(getKey(ServerKey.ESTADO), "1");
				dic.put(getKey(ServerKey.TIMESTAMP), getTimeStamp());
				if(dic!=null) {
					try {
						JSONObject json =new JSONObject(dic);
						Map<String, String> param = new HashMap<String, String>();
						param.put("apiUser", getApiUser(c));
						param.put("apiKey", getApiKey(c));
						param.put("operation", getKey(ServerKey.UPDATEPURCHASE));
						param.put("json", json.toString());
						Log("Canceling order (ID=7) withParam:" + dic.toString());
						callURL(c,param,eMMaStatusResponse,null,kUpdatePurchase);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * This method let the application configure a set of schemes so that if any url with this schemes is loaded by the WebView it will leave the webview and it will be handled by the OS. These schemes should be set before checking for Webview, Strip, Adball or banners in order to be taken into account by the eMMa SDK
	 * @param scheme
	 */
	public static void setUrlSchemeForWebView(String... scheme) {
		eMMaWebViewManager.getInstance().setSchemesUrl(Arrays.asList(scheme));
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c)
	{
		checkForWebview(c, null, null, null);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, Button button)
	{
		checkForWebview(c, button, null, null);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, String label)
	{
		checkForWebview(c, null, label, null);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, Map<String, String> params)
	{
		checkForWebview(c, null, null, params);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, Button button, String label)
	{
		checkForWebview(c, button, label, null);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, Button button, Map<String, String> params)
	{
		checkForWebview(c, button, null, params);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, String label, Map<String, String> params)
	{
		checkForWebview(c, null, label, params);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	@Deprecated
	public static void checkForWebviewWithCustomCloseButton(Activity c, Button button)
	{
		checkForWebview(c, button, null, null);
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, Button button, String label, Map<String, String> params)
	{
		// The Activity becomes the webview delegate only when it implements the interface;
		// otherwise the delegate is null.
		if(c instanceof eMMaWebViewInterface) {
			checkForWebview(c, button, label, params, (eMMaWebViewInterface) c);
		} else {
			checkForWebview(c, button, label, params, null);
		}
	}

	/**
	 * <h1>Checks if there is any active promo within WebView and shows it.</h1>
	 */
	public static void checkForWebview(Activity c, Button button, String label, Map<String, String> params, eMMaWebViewInterface ewi) {
		try {
			if (isEnabledeMMa(context, false)) {
				ViewGroup v = (ViewGroup) c.findViewById(android.R.id.content);
				Log("Init checking for promo on WebView");
				if (v == null) {
					Log("Null ViewGroup. Quitting");
				} else {
					context = c;
					webviewDelegate = ewi;
					String udid = getUUID(c);
					String deviceid = getDeviceID(c);
					String model = (Build.MODEL == null ? "Undefined"
							: Build.MODEL);
					Map<String, String> dic = new HashMap<String, String>();
					dic.put(getKey(ServerKey.UDID), udid);
					dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
					dic.put(getKey(ServerKey.DEVICE), model);
					dic.put(getKey(ServerKey.TIMESTAMP),
							getTimeStamp());
					if (label != null) {
						dic.put(getKey(ServerKey.WEBVIEW_LABEL), label);
					}
					String[] emailAndCustomerId = getUserMailAndID(c);
					if (!emailAndCustomerId[1].equals("Undefined")) {
						String customerId = emailAndCustomerId[1];
						dic.put(getKey(ServerKey.CUSTOMER_ID), customerId);
					}
					if (dic != null) {
						try {
							JSONObject json = new JSONObject(dic);
							Map<String, String> param = new HashMap<String, String>();
							param.put("apiUser", getApiUser(c));
							param.put("apiKey", getApiKey(c));
							param.put("operation",
									getKey(ServerKey.CHECKWEBVIEW));
							param.put("json", json.toString());
							Log("CheckingWebView (ID=5) withParam:"
									+ dic.toString());
							Map<String, Object> extrasFinal = new HashMap<String, Object>();
							if (button != null) {
								extrasFinal.put(
										getKey(ServerKey.CUSTOMBUTTONWEBVIEW),
										button);
							}
							extrasFinal.put(getKey(ServerKey.VIEWLAYOUT), v);
							if (params != null) {
								String paramsURL = "";
								for (Map.Entry<String, String> entry : params
										.entrySet()) {
									paramsURL += "&" + entry.getKey() + "="
											+ entry.getValue();
								}
								paramsURL = paramsURL.substring(1);
								extrasFinal.put(
										getKey(ServerKey.WEBVIEWPARAMS),
										paramsURL);
							}
							callURL(c, param, eMMaJSONResponse, extrasFinal,
									kWebView);
							// Cleared once the request is handed off, so a push opened earlier
							// stops blocking webview promos from this call on.
							richPushShown = false;
						} catch (Exception e) {
							Log("Exception with checkforwebview parser");
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a promo or rich-push webview was open; it hides and empties the
	 * overlay, clears the campaign id and destroys the webview.
	 */
	public static boolean closeWebview() {
		boolean closed = false;
		if (isEnabledeMMa(context, false)) {
			if (rl != null && webview != null) {
				rl.setVisibility(View.GONE);
				rl.removeAllViews();
				eMMaWebView.campaignId = null;
				webview.destroy();
				rl = null;
				webview = null;
				closed = true;
			}
		}		
		return closed;
	}
	
	/**
	 * <h1>Checks if any promo is available and adds it between main items of the bottom tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost){
		// Every public TabHost form stores the Activity and forwards with forFragment false and
		// its own mix of tab spec, back handler, top bar and params.
		context = c;
		checkForPromoOnTabHost(c, mTabHost, null, false, null, null, null);
	}

	/**
	 * <h1>Checks if any promo is available and adds it between main items of the bottom tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, Map<String, String> params){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, null, false, null, null, params);
	}

	/**
	 * <h1>Checks if any promo is available and adds it between main items of the bottom tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, eMMaOnBackInterface onBack){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, null, false, onBack, null, null);
	}

	/**
	 * <h1>Checks if any promo is available and adds it between main items of the bottom tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, eMMaOnBackInterface onBack, Map<String, String> params){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, null, false, onBack, null, params);
	}

	/**
	 * <h1>Checks if any promo is available and adds it inside an already created tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 * @param mTabSpec Instance of the Bottom Tab created for the Promo
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, null, null, null);
	}

	/**
	 * <h1>Checks if any promo is available and adds it inside an already created tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 * @param mTabSpec Instance of the Bottom Tab created for the Promo
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec, Map<String, String> params){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, null, null, params);
	}

	/**
	 * <h1>Checks if any promo is available and adds it inside an already created tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 * @param mTabSpec Instance of the Bottom Tab created for the Promo
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec, eMMaOnBackInterface onBack){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, null, null);
	}

	/**
	 * <h1>Checks if any promo is available and adds it inside an already created tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 * @param mTabSpec Instance of the Bottom Tab created for the Promo
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec, eMMaOnBackInterface onBack, Map<String, String> params){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, null, params);
	}

	/**
	 * <h1>Checks if any promo is available and adds it inside an already created tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 * @param mTabSpec Instance of the Bottom Tab created for the Promo
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec, eMMaOnBackInterface onBack, int topBar){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, topBar, null);
	}

	/**
	 * <h1>Checks if any promo is available and adds it inside an already created tab</h1>
	 *
	 * @param c Main Activity where SDK is started
	 * @param mTabHost Bottom Tab
	 * @param mTabSpec Instance of the Bottom Tab created for the Promo
	 */
	public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec, eMMaOnBackInterface onBack, int topBar, Map<String, String> params){
		context = c;
		checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, topBar, params);
	}

	/**
	 * <h1>Checks if any promo is available and adds it as a Fragment</h1>
	 * @param ctx Activity implementing eMMaPromoFragmentInterface; the promo is delivered through
	 *            <code>onAddeMMaTab(String url, String tabName, String tabIcon)</code>
	 */
	public static void checkForPromoFragment(eMMaPromoFragmentInterface ctx) {
		// The implementer also becomes fragmentDelegate, which the kTabBarView handler calls with
		// the promo URL, name and image instead of adding a tab.
		if (ctx instanceof Context) {
			context = (Activity) ctx;
			fragmentDelegate = ctx;
			checkForPromoOnTabHost(context, null, null, true, null, null, null);
		} else {
			Log("checkForPromoFragment: ctx is not a Context class");
		}
	}

	/**
	 * <h1>Checks if any promo is available and adds it as a Fragment</h1>
	 * @param ctx Activity implementing eMMaPromoFragmentInterface; the promo is delivered through
	 *            <code>onAddeMMaTab(String url, String tabName, String tabIcon)</code>
	 */
	public static void checkForPromoFragment(eMMaPromoFragmentInterface ctx, Map<String, String> params) {
		if (ctx instanceof Activity) {
			context = (Activity) ctx;
			fragmentDelegate = ctx;
			checkForPromoOnTabHost(context, null, null, true, null, null, params);
		} else {
			Log("checkForPromoFragment: ctx is not a Context class");
		}
	}

	/**
	 * <h1>Checks if any promo is available and adds it between main items of the bottom tab</h1>
	 * <h5>Another use of such method lets you check for a promo and open it as a Fragment</h5>
	 *
	 * @param c a Activity where SDK is started
	 * @param mTabHost bottom Tab
	 * @param mTabSpec Instance of the bottom Tab created for the Promo
	 * @param params parameters appended to the promo url
	 * @param forFragment whether the promo should be shown in a fragment or not
	 */
	private static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabHost.TabSpec mTabSpec, boolean forFragment, eMMaOnBackInterface onBack, Integer topBar, Map<String, String> params){
		// The TabHost is required unless the promo goes to a fragment. The extras carry the
		// TabHost, fragment flag, spec, back handler, top bar and params to the kTabBarView
		// handler, which reads them back under the literal names "tabHost", "forFragment",
		// "tabSpec", "onBack", "topBar" and "webviewParams".
		if(isEnabledeMMa(context, false)) {
			Log("Init checking for promo on TabHost");
			if (!forFragment && mTabHost == null) {
				Log("Null TabHost. Quitting");
			} else {
				context = c;
				Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(c);
				if (dic != null) {
					try {
						JSONObject json =new JSONObject(dic);
						Map<String, String> param = new HashMap<String, String>();
						param.put("apiUser", getApiUser(c));
						param.put("apiKey", getApiKey(c));
						param.put("operation", getKey(ServerKey.CHECKTABBAR));
						param.put("json", json.toString());
						Log("CheckingTabView (ID=9) withParam:" + dic.toString());

						Map<String, Object> extrasFinal = new HashMap<String, Object>();
						if (mTabHost != null) {
							extrasFinal.put(getKey(ServerKey.TABHOST), mTabHost);
						}
						// Always put, because the handler unboxes this entry with a cast and a
						// missing value would throw there.
						extrasFinal.put(getKey(ServerKey.FORFRAGMENT), forFragment);
						if (mTabSpec != null){
							extrasFinal.put(getKey(ServerKey.TABSPEC), mTabSpec);
						}
						if (onBack != null){
							extrasFinal.put(getKey(ServerKey.ONBACK), onBack);
						}
						if (topBar != null){
							extrasFinal.put(getKey(ServerKey.TOPBAR), topBar);
						}
						if (params != null) {
							String paramsURL = "";
							for (Map.Entry<String, String> entry : params.entrySet()) {
								paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
							}
							paramsURL = paramsURL.substring(1);
							extrasFinal.put(getKey(ServerKey.WEBVIEWPARAMS), paramsURL);
						}

						callURL(c,param,eMMaJSONResponse,extrasFinal,kTabBarView);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}

    /**
     * Builds the payload shared by most requests: ids, model, timestamp, stored customer id, app
     * and OS version, build, location, carrier, connection type and install referrer. OS version
     * reads like "Android 23" for SDK level 23, the same form the promo OS filters compare
     * against.
     */
    private Map<String, Object> getBaseRequestMap(Context c) {
        String udid = getUUID(c);
        String deviceid = getDeviceID(c);
        String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
        Map<String, Object> dic = new HashMap<String, Object>();
        dic.put(getKey(ServerKey.UDID), udid);
        dic.put(getKey(ServerKey.DEVICE_ID), deviceid);
        dic.put(getKey(ServerKey.DEVICE), model);
        dic.put(getKey(ServerKey.TIMESTAMP), getTimeStamp());
        String[] emailAndCustomerId = getUserMailAndID(c);
        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            dic.put(getKey(ServerKey.CUSTOMER_ID), customerId);
        }
        String appVersion = "Undefined";
        try {
            appVersion = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        String firmware = String.valueOf(Build.VERSION.SDK_INT);
        if (firmware == null) {
            firmware = "Android undefined";
        } else {
            firmware = "Android "+ firmware;
        }
        dic.put(getKey(ServerKey.APP_VERSION), appVersion);
        dic.put(getKey(ServerKey.OS_VERSION), firmware);
        dic.put(getKey(ServerKey.SDKBUILD), String.valueOf(keMMaBuild));
        addUserInfoKeys(dic);

        TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tm.getNetworkOperatorName();
        dic.put(getKey(ServerKey.CARRIER), operatorName);
        ConnectivityManager connMgr = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connection is "wifi" when Wi-Fi is connected, otherwise "3g" when mobile data is
        // connected, otherwise "undefined".
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isAvailable() && wifi.getDetailedState()==NetworkInfo.DetailedState.CONNECTED) {
            dic.put(getKey(ServerKey.CONNECTION), "wifi");
        } else {
            NetworkInfo mobile =connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isAvailable() && mobile.getDetailedState()==NetworkInfo.DetailedState.CONNECTED) {
                dic.put(getKey(ServerKey.CONNECTION), "3g");
            } else {
                dic.put(getKey(ServerKey.CONNECTION), "undefined");
            }
        }
        String referrerId=eMMaReferralReceiver.getReferrerId(c);
        // "-1" is treated like a missing referrer id; term and content are only sent together with
        // a real id.
        if (referrerId!=null && !referrerId.equals("-1")){
            dic.put(getKey(ServerKey.REFERER_ID), referrerId);
            String term=eMMaReferralReceiver.getReferrerTerm(c);
            String content=eMMaReferralReceiver.getReferrerContent(c);
            if (term != null) {
                dic.put(getKey(ServerKey.UTM_TERM), term);
            }
            if (content != null) {
                dic.put(getKey(ServerKey.UTM_CONTENT), content);
            }
        }
        return dic;
    }

	/**
	 * Forwards with no label, params or delegate.
	 */
	public static void checkForAdBall(Activity c) {
		checkForAdBall(c, null, null, null);
	}

	public static void checkForAdBall(Activity c, String label) {
		checkForAdBall(c, label, null, null);
	}

	public static void checkForAdBall(Activity c, Map<String, String> params) {
		checkForAdBall(c, null, params, null);
	}

	public static void checkForAdBall(Activity c, String label, Map<String, String> params) {
		checkForAdBall(c, label, params, null);
	}

	/**
	 * Same flow as checkForWebview but with the full base payload and an optional label; the
	 * content view and joined params go in the extras for the kAdBall handler, and ewi becomes the
	 * ad ball delegate, possibly null.
	 */
	public static void checkForAdBall(Activity c, String label
            , Map<String, String> params, eMMaWebViewInterface ewi)
	{
		try {
			if (isEnabledeMMa(context, false)) {
				ViewGroup v = (ViewGroup) c
						.findViewById(android.R.id.content);
				Log("Init checking for promo on AdBall");
				if (v == null) {
					Log("Null ViewGroup. Quitting");
				} else {
				    context = c;
				    adBallDelegate = ewi;
				    Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(c);

					if (label != null) {
						dic.put(getKey(ServerKey.ADBALL_LABEL), label);
					}
					if (dic != null) {
						try {
							JSONObject json =new JSONObject(dic);
							Map<String, String> param = new HashMap<String, String>();
							param.put("apiUser", getApiUser(c));
							param.put("apiKey", getApiKey(c));
							param.put("operation", getKey(ServerKey.CHECKADBALL));
							param.put("json", json.toString());
							Log("CheckingAdBall (ID=15) withParam:" + dic.toString());
							Map<String, Object> extrasFinal = new HashMap<String, Object>();
							extrasFinal.put(getKey(ServerKey.VIEWLAYOUT), v);
							if (params != null) {
								String paramsURL = "";
								for (Map.Entry<String, String> entry : params.entrySet()) {
									paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
								}
								paramsURL = paramsURL.substring(1);
								extrasFinal.put(getKey(ServerKey.WEBVIEWPARAMS), paramsURL);
							}
							callURL(c,param,eMMaJSONResponse,extrasFinal,kAdBall);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the static context to find the content view. Returns true when a ball was removed; the
	 * kAdBall handler calls this first so only one ball exists at a time.
	 */
	public static boolean closeAdBall() {
		boolean closed = false;
		if (adBall != null) {
			ViewGroup v = (ViewGroup) context
					.findViewById(android.R.id.content);
			if (v != null) {
				v.removeView(adBall);
			}
			adBall.setVisibility(View.GONE);
			adBall.close();
			adBall.removeAllViews();
			adBall = null;
			closed = true;
		}
		return closed;
	}

	/**
	 * Forwarding forms pass null for missing arguments and 0 for both margins.
	 */
	public static void checkForBanner(Activity c) {
    	checkForBanner(c, null, null, null, null, 0, 0);
    }

	public static void checkForBanner(Activity c, Button button) {
		checkForBanner(c, button, null, null, null, 0, 0);
	}

	public static void checkForBanner(Activity c, String label) {
		checkForBanner(c, null, label, null, null, 0, 0);
	}

	public static void checkForBanner(Activity c, Map<String, String> params) {
		checkForBanner(c, null, null, params, null, 0, 0);
	}

	public static void checkForBanner(Activity c, Button button, String label) {
		checkForBanner(c, button, label, null, null, 0, 0);
	}

	public static void checkForBanner(Activity c, Button button, String label, int topMarginY, int bottomMarginY) {
		checkForBanner(c, button, label, null, null, topMarginY, bottomMarginY);
	}

	public static void checkForBanner(Activity c, Button button, Map<String, String> params) {
		checkForBanner(c, button, null, params, null, 0, 0);
	}

	public static void checkForBanner(Activity c, String label, Map<String, String> params) {
		checkForBanner(c, null, label, params, null, 0, 0);
	}

	public static void checkForBanner(Activity c, Button button, String label, Map<String, String> params) {
		checkForBanner(c, button, label, params, null, 0, 0);
	}

	/**
	 * The margins go into the extras boxed as Integer and are read back by the kBanner handler
	 * under "topMarginY" and "bottomMarginY"; the custom close button is read under
	 * "customButtonBanner".
	 */
	public static void checkForBanner(Activity c, Button closeButton, String label,
                               Map<String, String> params, eMMaWebViewInterface ewi, int topMarginY, int bottomMarginY) {
	    try {
            if (isEnabledeMMa(context, false)) {
                ViewGroup v = (ViewGroup) c.findViewById(android.R.id.content);
                Log("Init checking for promo on Banner");
                if (v == null) {
                    Log("Null ViewGroup. Quitting");
                } else {
                    context = c;
                    bannerDelegate = ewi;

                    if (c != null) {
                        Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(c);

                        if (label != null) {
                            dic.put(getKey(ServerKey.BANNER_LABEL), label);
                        }
                        if (dic != null) {
                            try {
                                JSONObject json = new JSONObject(dic);
                                Map<String, String> param = new HashMap<String, String>();
                                param.put("apiUser", getApiUser(c));
                                param.put("apiKey", getApiKey(c));
                                param.put("operation", getKey(ServerKey.CHECKBANNER));
                                param.put("json", json.toString());
                                Log("Checking Banner (ID=16) withParam:" + dic.toString());
                                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                                if (closeButton != null) {
                                    extrasFinal.put(getKey(ServerKey.CUSTOMBUTTONBANNER), closeButton);
                                }
                                extrasFinal.put(getKey(ServerKey.VIEWLAYOUT), v);
                                extrasFinal.put(getKey(ServerKey.TOPMARGINY), topMarginY);
                                extrasFinal.put(getKey(ServerKey.BOTTOMMARGINY), bottomMarginY);
                                if (params != null) {
                                    String paramsURL = "";
                                    for (Map.Entry<String, String> entry : params.entrySet()) {
                                        paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                                    }
                                    paramsURL = paramsURL.substring(1);
                                    extrasFinal.put(getKey(ServerKey.WEBVIEWPARAMS), paramsURL);
                                }
                                callURL(c, param, eMMaJSONResponse, extrasFinal, kBanner);
                            } catch (Exception e) {
                                Log("error parsing response Json checkforbanner");
                                e.printStackTrace();
                            }
                        } else {
                            Log("error parsing response Json checkforbanner");
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Same removal as closeAdBall, for the banner; the kBanner handler calls it before building a
	 * new banner.
	 */
	public static boolean closeBanner() {
		boolean closed = false;
		if (adBanner != null) {
			ViewGroup v = (ViewGroup) context
					.findViewById(android.R.id.content);
			if (v != null) {
				v.removeView(adBanner);
			}
			adBanner.setVisibility(View.GONE);
			adBanner.close();
			adBanner.removeAllViews();
			adBanner = null;
			closed = true;
		}
		return closed;
	}

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param c a Activity where SDK is started
	 */
    @Deprecated
	public static void startPushSystem(Activity c) {
        // Defaults the notification icon to the application icon and shows the default
        // notification.
        startPushSystem(c, c.getApplicationInfo().icon,  null, false);
	}

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param c a Activity where SDK is started
	 * @param iconNotification id for icon notification
	 */
    @Deprecated
	public static void startPushSystem(Activity c, int iconNotification) {
		startPushSystem(c, iconNotification, null, false);
	}

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param c a Activity where SDK is started
	 * @param iconNotification id for icon notification
	 * @param customNotification show default or custom notification
	 */
    @Deprecated
	public static void startPushSystem(Activity c, int iconNotification, boolean customNotification) {
		startPushSystem(c, iconNotification, null, customNotification);
	}

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param c a Activity where SDK is started
	 * @param iconNotification id for icon notification
	 * @param ewvi interface to be called when push is opened
	 * @param customNotification show default or custom notification
	 */
    @Deprecated
	public static void startPushSystem(Activity c, int iconNotification, eMMaWebViewInterface ewvi, boolean customNotification) {
		// Saves the Activity class to a file so later notifications can start it, stores the icon
		// as a "type/name" string and the custom-notification flag, marks that registration should
		// go on, then asks the server for the push project id; registration happens in that
		// reply's handler.
		try {
			if(isEnabledeMMa(c, false)) {
				if(c instanceof Activity) {
					pushviewDelegate = ewvi;
					context = c;
					if(c instanceof eMMaNotificationInterface) {
						delegate = (eMMaNotificationInterface) c;
					}
					if(c instanceof eMMaGCMRegistrationInterface) {
						gcmRegisterDelegate = (eMMaGCMRegistrationInterface) c;
					}
					saveObject(c, keMMaC2DMStartClassFile, c.getClass());
					Log("Enabling push");
					SharedPreferences sp = context
							.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
					Editor editI = sp.edit();
					editI.putString(keMMaIconNotification, resourceIdToString(c,iconNotification));
					editI.putBoolean(keMMaShowCustomNotification, customNotification);
					editI.commit();
					continuePushSystem = true;
					getGCMProjectID(c);
				} else {
					Log("Push not enabled. Context should be an instance of your main Activity");
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param app a Context where SDK is started
	 * @param activityClass class used to handle the push notification
	 */
	public static void startPushSystem(Context app, Class activityClass) {
        // Same setup as the Activity variant, but the class to open is given directly and no
        // delegates are set.
        startPushSystem(app, activityClass, app.getApplicationInfo().icon,  false);
    }

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param app a Context where SDK is started
	 * @param activityClass class used to handle the push notification
	 * @param iconNotification id for icon notification
	 */
	public static void startPushSystem(Context app, Class activityClass, int iconNotification) {
        startPushSystem(app, activityClass, iconNotification, false);
    }

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param app a Context where SDK is started
	 * @param activityClass class used to handle the push notification
	 * @param customNotification show default or custom notification
	 */
	public static void startPushSystem(Context app, Class activityClass, boolean customNotification) {
        startPushSystem(app, activityClass, app.getApplicationInfo().icon, customNotification);
    }

	/**
	 * <h2>Inicia el Push dentro del SDK</h2>
	 * @param app a Context where SDK is started
	 * @param activityClass class used to handle the push notification
	 * @param iconNotification id for icon notification
	 * @param customNotification show default or custom notification
	 */
	public static void startPushSystem(Context app, Class activityClass, int iconNotification, boolean customNotification) {
        // Stores the class, icon name and custom-notification flag, then requests the project id;
        // the kGetGCMProjectID handler registers the device because continuePushSystem is set
        // here.
        try {
            if(isEnabledeMMa(app, false)) {
                saveObject(app, keMMaC2DMStartClassFile, activityClass);
                Log("Enabling push");
                SharedPreferences sp = app
                        .getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                Editor editI = sp.edit();
                editI.putString(keMMaIconNotification, resourceIdToString(app, iconNotification));
                editI.putBoolean(keMMaShowCustomNotification, customNotification);
                editI.commit();
                continuePushSystem = true;
                getGCMProjectID(app);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <h1>Handles a pending push when the activity is opened from a notification.</h1>
     * */
    public static void continuePushSystem(Activity activity) {
			// Call from the Activity opened by a notification. It blocks the onStart fetch, takes
			// delegates from the Activity, and clears the pending flag in every case. The stored
			// push is shown only when the intent came from a notification and its id is not in the
			// seen list.
			pushActivityOpened = true;
			context = activity;
			if(activity instanceof eMMaWebViewInterface) {
				pushviewDelegate = (eMMaWebViewInterface) activity;
			}
			if(activity instanceof eMMaNotificationInterface) {
				delegate = (eMMaNotificationInterface) activity;
			}
			if(activity instanceof eMMaGCMRegistrationInterface) {
				gcmRegisterDelegate = (eMMaGCMRegistrationInterface) activity;
			}
			SharedPreferences sp = context
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			Intent intent = activity.getIntent();
			boolean fromNotification = intent
					.getBooleanExtra(keMMaStartFromNotification, false);
			// The extra is removed so the same intent does not show the push again if it is
			// handled a second time.
			intent.removeExtra(keMMaStartFromNotification);
			boolean pending = sp.getBoolean(keMMaPushPending, false);
			edit.putBoolean(keMMaPushPending, false);
			edit.commit();
			if (pending) {
				// The notification is cancelled whenever a push was pending, even when the
				// Activity was opened some other way.
				eMMaNotificationService.cancel(context);
				if (fromNotification) {
					String message = sp.getString(keMMaNotificationMessage, "");
					String id = sp.getString(keMMaNotificationId, "");
					String productId = sp.getString(keMMaNotificationProductId, "");
					String url = sp.getString(keMMaNotificationUrl, null);
					String picture = sp.getString(keMMaNotificationRichPictureUrl, null);
					edit.remove(keMMaNotificationMessage);
					edit.remove(keMMaNotificationId);
					edit.remove(keMMaNotificationProductId);
					edit.remove(keMMaNotificationUrl);
					edit.remove(keMMaNotificationRichPictureUrl);
					edit.commit();

					boolean customNotification = sp.getBoolean(keMMaShowCustomNotification, false);

					ArrayList<String> idsSeen = (ArrayList<String>) loadObject(context, keMMaidPushSeen);
					if (idsSeen == null || !idsSeen.contains(id)) {
						treatPushWithMessage(context, message, productId, id, url, picture, customNotification);
					}
				}
			}
    }

	/**
	 * The icon is stored by type and entry name ("mipmap/ic_launcher") rather than by id, because
	 * resource ids may change between builds while names do not.
	 */
	private static String resourceIdToString(Context c, int iconNotification) {
		return c.getResources().getResourceTypeName(iconNotification) + "/" + c.getResources().getResourceEntryName(iconNotification);
	}

	/**
	 * getIdentifier accepts a "type/name" string such as "mipmap/ic_launcher"; the type in the
	 * string overrides the "drawable" default, so icons outside drawable still resolve.
	 */
	private static int resourceStringToId(Context c, String iconNotification) {
		return c.getResources().getIdentifier(iconNotification, "drawable", c.getPackageName());
	}

	/**
	 * Registers with the stored sender id when the registration check fails; otherwise it fetches
	 * the last push.
	 */
	private static void continueStartPushSystem(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
		if(!isDeviceRegisteredForPush(context, null)) {
			registerGCM(context);
		}else{
			getLastPushNotifications(context);
			Log("Push already enabled");
		}
	}

	/**
	 * Needs an active network and the sender id saved by the kGetGCMProjectID handler; with either
	 * missing nothing happens.
	 */
	private static void registerGCM(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
		if (isNetworkAvailable(context)) {
			String senderId = sp.getString(keMMaGCMSenderId, "");
			if (senderId.length() > 0) {
				GCMessaging.register(context, senderId);
			}
		}
	}
	
	/**
	 * Handles a notification intent given by the caller. Unlike continuePushSystem it needs both a
	 * pending push and the notification extra before clearing anything, and it does not consult
	 * the seen list.
	 */
	public static void onNewNotification(Activity c, Intent intent) {
		if (isEnabledeMMa(context, false)) {
			SharedPreferences sp = context
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			boolean fromNotification = intent
					.getBooleanExtra(keMMaStartFromNotification, false);
			intent.removeExtra(keMMaStartFromNotification);
			boolean pending = sp.getBoolean(keMMaPushPending, false);
			if (pending && fromNotification) {
				Editor edit = sp.edit();
				eMMaNotificationService.cancel(c);
				edit.putBoolean(keMMaPushPending, false);
				String message = sp.getString(keMMaNotificationMessage, "");
				String id = sp.getString(keMMaNotificationId, "");
				String productId = sp.getString(keMMaNotificationProductId, "");
				String url = sp.getString(keMMaNotificationUrl, null);
				String picture = sp
						.getString(keMMaNotificationRichPictureUrl, null);

				edit.remove(keMMaNotificationMessage);
				edit.remove(keMMaNotificationId);
				edit.remove(keMMaNotificationProductId);
				edit.remove(keMMaNotificationUrl);
				edit.remove(keMMaNotificationRichPictureUrl);
				edit.commit();

				boolean customNotification = sp.getBoolean(keMMaShowCustomNotification, false);

				treatPushWithMessage(c, message, productId, id, url, picture, customNotification);
			}
		}
	}
	
	private static boolean isDeviceRegisteredForPush(Context context,
			String currenteMMaToken) {
		// Compares the locally stored registration id with the token given by the caller.
		String resultRegistrationId = GCMessaging.getRegistrationId(context);
		return resultRegistrationId.equals(currenteMMaToken);
	}
	
	/**
	 * Only checks that an active network exists, not that it is connected; isOnline below also
	 * requires a connected or connecting state.
	 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	
	/**
	 * The delegate hears the new id first; the token and the enabled flag "1" are then sent as a
	 * user update, and because the same map is the request's userInfo,
	 * setTokenRegisteredIfNecessary sees the token when it completes.
	 */
	static void onDeviceRegistered(Context c, String registrationId) {
		Map<String, Object> map = new HashMap<String, Object>();
		if(gcmRegisterDelegate!=null){
			gcmRegisterDelegate.onGCMRegister(registrationId);
		}
		map.put(getKey(ServerKey.TOKEN), registrationId);
		map.put(getKey(ServerKey.GCMENABLED), "1");
		updateUserWithExtras(c, map, false);
	}
	
	/**
	 * Stores the push with the pending flag before showing anything, because continuePushSystem
	 * and onNewNotification read these stored fields when the notification is opened. Without a
	 * saved start class the push is stored but no notification is shown.
	 */
	static void onMessageReceived(Context c, String message, String id, String productId, String url, String richPictureUrl) {
		if (c != null) {
			SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			String res = sp.getString(keMMaIconNotification, null);
			// Falls back to the app icon when no icon name was stored by startPushSystem.
			int iconNotification = c.getApplicationInfo().icon;
			if(res != null) {
				iconNotification = resourceStringToId(c, res);
			}
			Editor edit = sp.edit();
			edit.putBoolean(keMMaPushPending, true);
			edit.putString(keMMaNotificationMessage, message);
			edit.putString(keMMaNotificationId, id);
			edit.putString(keMMaNotificationProductId, productId);
			edit.putString(keMMaNotificationUrl, url);
			edit.putString(keMMaNotificationRichPictureUrl, richPictureUrl);
			edit.commit();
			Class<?> startClass = (Class<?>) loadObject(c,
					keMMaC2DMStartClassFile);
			if (startClass != null) {
				Intent intent = new Intent(c, startClass);
				intent.putExtra(keMMaStartFromNotification, true);
				eMMaNotificationService.customIntentNotification(c, message, getApplicationLabel(c), message, richPictureUrl, iconNotification, intent).show();
			}
		}
	}
	
	/**
	 * Sends a fixed sample message with the current time as id through onMessageReceived, so each
	 * test push has a new id and is not treated as already seen.
	 */
	public static void testNotification(Activity c) {
		Intent intent = new Intent(c,
				(Class<?>) loadObject(c, keMMaC2DMStartClassFile));
		intent.putExtra(keMMaStartFromNotification, true);
		onMessageReceived(c, "message 1", ""+System.currentTimeMillis(), "51",
				"emmapushdemo://openApp", null);		
	}
	
	private static boolean checkPermission(Context context, String permission) {
		// Checks the permission for the calling process or this app itself.
		final int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Any failure, including a missing file or an unreadable object, yields null, which callers
	 * treat as nothing stored.
	 */
	private static Object loadObject(Context context, String filePath){
        Object object = null;
		try
        {
			FileInputStream fis = context.openFileInput(filePath);
			ObjectInputStream is = new ObjectInputStream(fis);
			object =  is.readObject();
			is.close();
			fis.close();
        } catch (Exception e) {
        	object = null;
        }
		return object;
	}

	/**
	 * Replaces the whole file each time; write errors are only logged.
	 */
	private static void saveObject(Context ctx, String fileName, Object object) {
		try {
			FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log(e.getMessage());
		} catch (IOException e) {
			Log(e.getMessage());
		}
	}
	
	private static void removeFile(Activity c, String fileName) {
		File file = new File(c.getFilesDir(), fileName);
		file.delete();
	}
	
	/**
	 * Reads the "app_name" string resource by name; without it the label is empty.
	 */
	private static String getApplicationLabel(Context context) {
		String s = "";
		try {
			Resources appR = context.getResources();
			CharSequence txt = appR.getText(appR.getIdentifier("app_name",
					"string", context.getPackageName()));
			s = txt.toString();
		} catch (Exception e) {
		}
		return s;
	}

	private static Map<String, Object> parseOrderToMap() {
		return currentOrder == null ? null : currentOrder.toMap(); 
	}

    /**
     * Set by setSessionStartedIfNecessary after a successful new-user request; GetGoogleAIDAsync
     * uses it to choose between newUser and updateUser.
     */
    private static boolean isAlreadyStarted(Context context) {
        SharedPreferences sp = context
                .getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        return sp.getBoolean(keMMaAlreadyStarted, false);
    }

    /**
     * First contact for this installation. The base payload is stored as internal user data before
     * sending, askingeMMaData blocks duplicate user-info requests, and the "newUser" marker in
     * userInfo makes setSessionStartedIfNecessary set the started flag on success.
     * treatDataResponse has no kNewUser case, so any reply without the error key completes it.
     */
    private static void newUser(Context context) {
        if(isEnabledeMMa(context, false)) {
            Map<String, Object> dic = getInstance().getBaseRequestMap(context);
            askingeMMaData = true;
            Log("New user (ID=1) withParam:" + dic.toString());
            if(dic!=null) {
                try {
                    JSONObject eMMaUserInfo = new JSONObject(dic);
                    saveInternalData(context, eMMaUserInfo);
                    dic.put(getKey(ServerKey.RETRIEVE_USER_INFO), "yes");
                    JSONObject json =new JSONObject(dic);
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("apiUser", getApiUser(context));
                    param.put("apiKey", getApiKey(context));
                    param.put("operation", getKey(ServerKey.NEWUSER));
                    param.put("json", json.toString());
                    Map<String, Object> userInfo = new HashMap<String, Object>();
                    userInfo.put(getKey(ServerKey.NEWUSER_INFO), "yes");
                    callURL(context,param,eMMaJSONResponse, userInfo, kNewUser);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
	    }
	}

	/**
	 * Local time in pattern yyyy-MM-dd HH:mm:ss with no zone; updateUserWithExtras sends the
	 * offset separately through getTimeZone.
	 */
	private static String getTimeStamp(){
		Date date = new Date();
		java.text.SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(date);
	}
	
	/**
	 * Whole hours of the raw offset, ignoring daylight saving: +1 hour gives 3600000 / 1000 / 60 /
	 * 60 = 1 and "+1", zero gives "0", -5 hours gives "-5", and +5:30 gives 19800000 ms, truncated
	 * to "+5".
	 */
	private static String getTimeZone() {
		String localTime;
		int offset = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
		if(offset > 0)
			localTime = "+"+offset;
		else
			localTime = Integer.toString(offset);
		return localTime;
	}
	
	private static void updateUser(Context context, boolean retrieveUserInfo) {
		updateUserWithExtras(context, null, retrieveUserInfo);
	}
	
	/**
	 * Sends the base payload plus time zone, session time and extras. Session time is milliseconds
	 * divided by 1000, so 90500 ms becomes "90.5". Extras values are cast to String, and empty or
	 * null values are skipped with a log line. The merged payload is stored locally before
	 * sending.
	 */
	static void updateUserWithExtras(Context c, Map<String, Object> extras, boolean retrieveUserInfo) {
		try {
			if(isEnabledeMMa(c, false)) {
				if(c instanceof Activity) {
					context = (Activity)c;
				}
				// Recoger datos y enviar
				Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(c);
				dic.put(getKey(ServerKey.TIMEZONE), getTimeZone());
				dic.put(getKey(ServerKey.SESSION_TIME), new Double(((double)eMMaSessionManager.getInstance().getUserSessionTime(c))/1000).toString());

				if (extras != null) {
					for (Map.Entry<String, Object> entry : extras.entrySet()) {
						String key = entry.getKey();
						String value = (String) entry.getValue();
						if (value != null && value.length()>0) {
							dic.put(key, value);
						} else {
							Log("Tag " + key + " has an invalid value.");
						}
					}
				}
				
				Log("Updating user (ID=4) withParam:" + dic.toString());
				if(dic!=null) {
					JSONObject eMMaUserInfo = new JSONObject(dic);
					saveInternalData(c, eMMaUserInfo);
					int responseType = eMMaStatusResponse;
					// Without a known user id, or when user info is wanted, the request becomes a
					// JSON request answered by the kUpdateUser case; otherwise it is a status
					// request, which callURL persists for replay.
					if(!loadInternalID(c) || retrieveUserInfo) {
						askingeMMaData = true;
						responseType = eMMaJSONResponse;
						dic.put(getKey(ServerKey.RETRIEVE_USER_INFO), "yes");
					}
					JSONObject json =new JSONObject(dic);
					Map<String, String> param = new HashMap<String, String>();
					param.put("apiUser", getApiUser(c));
					param.put("apiKey", getApiKey(c));
					param.put("operation", getKey(ServerKey.UPDATEUSER));
					param.put("json", json.toString());
					// Extras double as the request's userInfo, so completion hooks can see login,
					// register or token entries in them.
					callURL(c,param, responseType, extras,kUpdateUser);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for the latest push as a JSON request; the kGetLastPush handler stores it and may open
	 * the push Activity.
	 */
	private static void getLastPushNotifications(Context context) {
		Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(context);
		if (dic != null) {
			try {
				JSONObject json =new JSONObject(dic);
				Map<String, String> param = new HashMap<String, String>();
				param.put("apiUser", getApiUser(context));
				param.put("apiKey", getApiKey(context));
				param.put("operation", getKey(ServerKey.LASTPUSHNOTIFICATION));
				param.put("json", json.toString());
				Log("Getting last push (ID=10) withParam:" + dic.toString());
				callURL(context,param,eMMaJSONResponse,null,kGetLastPush);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports the push as viewed, then remembers its id so syncWithSdkWeb can hand it to web
	 * content as a cookie.
	 */
	private static void setPushViewed(Context context, String idPush) {
		try {
			Map<String, Object> dic = new HashMap<String, Object>();
			dic.put(getKey(ServerKey.PUSHID), idPush);
			JSONObject json =new JSONObject(dic);
			Map<String, String> param = new HashMap<String, String>();
			param.put("apiUser", getApiUser(context));
			param.put("apiKey", getApiKey(context));
			param.put("operation", getKey(ServerKey.SETVIEWED));
			param.put("json", json.toString());
			Log("Setting push viewed (ID=11) withParam:" + dic.toString());
			callURL(context,param,eMMaStatusResponse,null,kSetPushViewed);
			saveLastPushId(context,idPush);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the Activity when one is given, then asks for the push project id; the request
	 * carries no JSON payload.
	 */
	private static void getGCMProjectID(Context context) {
		if(context!=null && context instanceof Activity) {
			eMMaBaseSDK.context = (Activity) context;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("apiUser", getApiUser(context));
		param.put("apiKey", getApiKey(context));
		param.put("operation", getKey(ServerKey.GCMPROJECTID));
		Log("Getting project ID (ID=12)");
		callURL(context,param,eMMaJSONResponse,null,kGetGCMProjectID);
	}
	
	public static void unregisterPushService(Activity context) {
		// Only asks the local registration to be removed; this class does not send the server call
		// itself here.
		GCMessaging.unregister(context);
	}
	
	/**
	 * Tells the server to drop this device's token, with OS code "1" and the current local
	 * registration id.
	 */
	static void unregistereMMaPush(Context context) {
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put(getKey(ServerKey.OS), "1");
		dic.put(getKey(ServerKey.TOKEN), GCMessaging.getRegistrationId(context));
		JSONObject json =new JSONObject(dic);
		Map<String, String> param = new HashMap<String, String>();
		param.put("apiUser", getApiUser(context));
		param.put("apiKey", getApiKey(context));
		param.put("operation", getKey(ServerKey.DELETETOKEN));
		param.put("json", json.toString());
		Log("Deleting GCM registration id (ID=13) withParam:" + dic.toString());
		callURL(context,param,eMMaStatusResponse,null,kDeleteToken);
	}
	
	/**
	 * Marks the id as seen first, so a later last-push fetch will not open it again. A push
	 * without a URL and without a custom notification shows an alert with the app name; a push
	 * with a URL opens as a rich push. The delegate then gets tag and message, and the push is
	 * reported viewed.
	 */
	private static void treatPushWithMessage(Context context, String message, String productId, String idPush, String url, String picture, boolean customNotification) {
		addPushIdSeen(idPush);
		if (!customNotification && url == null) {
			final String appName = getApplicationLabel(context);
			// An AlertDialog needs an Activity context, so the context passed here must be one.
			final AlertDialog alertDialog = new AlertDialog.Builder(
					context).create();
			alertDialog.setTitle(appName);
			alertDialog.setMessage(message);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
		if (url != null) {
			richPushShown = true;
			openRichPush(url);
		} else {
			richPushShown = false;
		}
		if (delegate != null) {
			delegate.pushTag(productId);
			delegate.pushMessage(message);
		}
		setPushViewed(context, idPush);
	}
	
	/**
	 * A URL matching a registered scheme leaves the app instead. Otherwise an overlay holding the
	 * webview and an "X" button is put at the bottom of the content view's children, then moved to
	 * the front unless the parent is a LinearLayout, where bringToFront would reorder the linear
	 * layout.
	 */
	private static void openRichPush(String url) {
		Log("Rich push url " + url);
		if (!richPushUrlWithSchemeNotWebView(context, url)) {
			ViewGroup v = (ViewGroup) context.findViewById(android.R.id.content);
			rl = new RelativeLayout(context);
			rl.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));
			webview = eMMaWebView.getWebView(context, url, pushviewDelegate, true, true, null);
			rl.addView(webview, 0);
			// Starts invisible; the overlay is only added here, not made visible.
			rl.setVisibility(View.INVISIBLE);
			Button b = new Button(context);
			b.setText("X");
			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					if (rl != null && webview != null) {
						rl.setVisibility(View.GONE);
						rl.removeAllViews();
						eMMaWebView.campaignId = null;
						webview.destroy();
					}
					rl = null;
					webview = null;
				}
			});
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, which turns the align-right rule on.
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			rlp.setMargins(0, 5, 5, 0);
			b.setLayoutParams(rlp);
			rl.addView(b);
			v.addView(rl, 0);
			if (!(v instanceof LinearLayout)) {
				rl.bringToFront();
			}
		}
	}
	
	/**
	 * Uses the static context. Ids are added without duplicates and the whole list is rewritten to
	 * its file.
	 */
	private static void addPushIdSeen(String idPush) {
		ArrayList<String> ids = (ArrayList<String>) loadObject(context,
				keMMaidPushSeen);
		if (ids == null) {
			ids = new ArrayList<String>();
		}
		if (!ids.contains(idPush)) {
			ids.add(idPush);
		}
		saveObject(context, keMMaidPushSeen, ids);
	}
	
	private static ArrayList<String> getUserPushId(Activity context) {
		ArrayList<String> ids = (ArrayList<String>) loadObject(context,
				keMMaidPushSeen);
		removeFile(context, keMMaidPushSeen);
		return ids;
	}
	
	/**
	 * Central send path: gets a new request id, adds the server user id when known, persists
	 * status-type requests, then runs the request. While no advertising id is stored, for example
	 * an event tracked before the start-up task finishes, the request is queued as failed and sent
	 * again by restartFailed.
	 */
	private static void callURL(Context context, Map<String, String> parameters, int type, Map<String, Object> userInfo, int idWebservice) {
    	int newIdRequest = getNewIdRequest(context);
		if(loadInternalID(context)) {
			parameters.put(getKey(ServerKey.SDKUSERID), String.valueOf(geteMMaInternalID(context)));
		}
		if(type!=eMMaJSONResponse) {
			saveRequestURL(context, parameters, type, newIdRequest, idWebservice);
		}
		eMMaCustomRequest request = new eMMaCustomRequest(context, new eMMaRequestDetails(parameters, type, idWebservice, newIdRequest), userInfo, 10);
		if(!getUUID(context).equals("")) {
			request.execute();
		} else {
        	addFailRequest(request);
		}
	}
	
	/**
	 * The timestamp lets repeatPendingRequests skip old entries. An id already in the table is not
	 * overwritten, and the whole table is written to the file each time.
	 */
	private static void saveRequestURL(Context context, Map<String, String> parameters, int type, int idReq, int idWebservice) {
		eMMaRequestDetails erd = new eMMaRequestDetails(parameters, type, idWebservice, idReq);
		erd.timestamp = new Date().getTime();
		if (!getPendingRequests().containsKey(String.valueOf(idReq))) {
			getPendingRequests().put(String.valueOf(idReq), erd);
		}
		savePending(context);
	}
	
	/**
	 * Empty until GetGoogleAIDAsync stores an id; callURL treats empty as not ready and holds
	 * requests back.
	 */
	private static String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(keMMaFilesName,Context.MODE_PRIVATE);
		String uuid = sp.getString(keMMaUUID, "");
		return uuid;
	}
	
	private static String getLastPushId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(keMMaFilesName,Context.MODE_PRIVATE);
		String pushId = sp.getString(keMMaLastPushId, "");
		return pushId;
	}

    private static void saveLastPushId(Context context,String pushID) {
		SharedPreferences sp = context.getSharedPreferences(keMMaFilesName,Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(keMMaLastPushId,pushID);
		editor.commit();
	}

	/**
	 * Hands the stored id and last push id to web content at the given URL as the cookies
	 * emma_udid and push_id. Before Lollipop the cookies are set directly; from Lollipop on,
	 * session cookies are cleared first and the cookies are set and flushed in the callback. The
	 * last push id is cleared at once, so it is handed over only once.
	 */
	public static void syncWithSdkWeb(Context context,final String url) {
		CookieManager.getInstance().setAcceptCookie(true);
		final String uuid = getUUID(context);
		final String lastPushId = getLastPushId(context);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setCookie(url,"emma_udid=" + uuid);
			if (!lastPushId.equals(""))
				CookieManager.getInstance().setCookie(url, "push_id=" + lastPushId);
			Log("eMMa cookie manager sync: " + uuid + " pushId: " + lastPushId);
		} else {
			CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean value) {
					CookieManager.getInstance().setCookie(url,"emma_udid=" + uuid);
					if (!lastPushId.equals(""))
						CookieManager.getInstance().setCookie(url, "push_id=" + lastPushId);
					CookieManager.getInstance().flush();
					Log("eMMa cookie sync: " + value  + " - " + uuid + " - " + lastPushId);
				}
			});
		}
		saveLastPushId(context,"");
	}

	/**
	 * Fallback id when the advertising id is unavailable: IMEI, a 15-character build string,
	 * ANDROID_ID and the Wi-Fi MAC are concatenated and hashed with md5. A value that fails to
	 * read joins as the text "null", so the hash still forms.
	 */
	private static String getOldUUID(Context context) {
	    context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
		String m_szImei = null;
		String m_szDevIDShort = null;
		String m_szAndroidID = null;
		String m_szWLANMAC = null;
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			m_szImei = TelephonyMgr.getDeviceId();
		} catch (Exception e) {
			Log(e.getMessage());
		}
		try {
			// "35" followed by 13 digits, each the length of a build field modulo 10; a field 12
			// characters long contributes "2".
			m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
					+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
					+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
					+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
					+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
					+ (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
					+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10); // 13 digits
		} catch (Exception e) {
			Log(e.getMessage());
		}
		try {
			m_szAndroidID = Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID);
		} catch (Exception e) {
			Log(e.getMessage());
		}
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Log(e.getMessage());
		}
		String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID
				+ m_szWLANMAC;
		String uuid = md5(m_szLongID);
		return uuid;
	}
	
    /**
     * For URLs outside a webview: no click is counted and no delegate is told.
     */
    static boolean richPushUrlWithSchemeNotWebView(Context ctx, String url) {
	    return richPushUrlWithScheme(ctx, null, url, false, null, -1, null);
    }

    static boolean richPushUrlWithSchemeWebView(Context ctx, WebView view, String url, boolean webTouched, String campaignId, int communicationId, eMMaWebViewInterface ewvi) {
        return richPushUrlWithScheme(ctx, view,url, webTouched, campaignId, communicationId, ewvi);
    }

    private static boolean richPushUrlWithScheme(Context ctx, WebView view, String url, boolean webTouched, String campaignId, int communicationId, eMMaWebViewInterface ewvi) {
        if ( url != null && eMMaWebViewManager.getInstance().getSchemesUrl() != null && !eMMaWebViewManager.getInstance().getSchemesUrl().isEmpty() ) {
            for (String scheme : eMMaWebViewManager.getInstance().getSchemesUrl()) {
                if (url.startsWith(scheme + "://")) {
                    try {
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log("Error openning url: " + url);
                        e.printStackTrace();
                    }
                    if (webTouched && campaignId != null) {
                        onCommunicationClicked(communicationId, campaignId);
                    }
                    if (view!=null && ewvi!=null){
                        ewvi.oneMMaWebviewClick(url);
                    }
                    closeWebview();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hashes with MD5 and writes each byte as two hex digits, padding values up to 0xF with a
     * leading zero, then upper-cases it: byte 0x0A becomes "0a" and then "0A", so 16 bytes give 32
     * characters.
     */
    @SuppressLint("DefaultLocale")
    private static String md5(String s) {
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(s.getBytes(), 0, s.length());
		byte p_md5Data[] = m.digest();
		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			int b = (0xFF & p_md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(b);
		}
		return m_szUniqueID.toUpperCase();
	}
	
	/**
	 * Computed once and cached in preferences. The first call uses ANDROID_ID unless it is null or
	 * equal to one excluded value, then the IMEI, then the stored advertising id.
	 */
	private static String getDeviceID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(keMMaFilesName,
				Context.MODE_PRIVATE);
		String uuid = sp.getString(keMMaDeviceID, "Undefined");
		if (uuid.equals("Undefined")) {
			final String androidId = Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID);
			if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
				uuid = androidId;
			} else {
				String szImei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				uuid = (szImei != null ? szImei : getUUID(context));
			}
			Editor editor = sp.edit();
			editor.putString(keMMaDeviceID, uuid);
			editor.commit();
		}
		return uuid;
	}
	
	/**
	 * Returns {mail, userId}, each "Undefined" when no login or register has stored it.
	 */
	private static String[] getUserMailAndID(Context context) {
		String[] userMailAndID = new String[2];
		SharedPreferences sp = context.getSharedPreferences(keMMaFilesName,
				Context.MODE_PRIVATE);
		userMailAndID[0] = sp.getString(keMMaUserMail, "Undefined");
		userMailAndID[1] = sp.getString(keMMaUserID, "Undefined");
		return userMailAndID;
	}
	
	/**
	 * Records which credential pair was disabled, so isEnabledeMMa with try2enable re-enables only
	 * after the app key changes. Pending requests and both failure lists are dropped as well.
	 */
	private static void disableeMMa(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.putBoolean(keMMaActive, false);
		ed.putString(keMMaLastDisabledApi, getApiUser(context)+getApiKey(context));
		ed.commit();
		removePendingRequests(context);
		failedRequests = null;
		temporalFailedRequests = null;
	}
	
	/**
	 * A null context counts as enabled, and so does a missing flag. With try2enable, a disabled
	 * state is lifted when the stored pair differs from the current apiUser+apiKey: disabling with
	 * key A and then starting with key B re-enables, while starting again with A keeps it off.
	 */
	private static boolean isEnabledeMMa(Context context, boolean try2enable) {
		boolean isActive = true;
		if(context != null) {
			SharedPreferences sp = context
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			isActive = sp.getBoolean(keMMaActive, true);
			if (!isActive && try2enable) {
				String lastKey = sp.getString(keMMaLastDisabledApi, null);
				if (lastKey == null || !lastKey.equals(getApiUser(context) + getApiKey(context))) {
					enableeMMa(context);
					isActive = true;
				}
			}
			if (!isActive) {
				Log("eMMa is disabled!");
			}
		}
		return isActive;
	}

	/**
	 * The Activity must implement eMMaCouponsInterface; it becomes the handler for the kGetCoupons
	 * reply.
	 */
	public static void getCoupons(Activity ctx) {
		context = ctx;
		if(ctx instanceof eMMaCouponsInterface) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("operation", getKey(ServerKey.CHECKCOUPONS));
			Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(ctx);
			param.put("json", (new JSONObject(dic)).toString());
			param.put("apiUser", getApiUser(context));
			param.put("apiKey", getApiKey(context));
			couponsResponseHandler = (eMMaCouponsInterface)ctx;
			callURL(ctx,param,eMMaJSONResponse,null,kGetCoupons);
		} else {
			Log("getCoupons: context is not an eMMaCouponsInterface!");
		}
	}

	/**
	 * Status-type request: onRemoteCallComplete calls onCouponRedemption(false) on a failing
	 * status and true after success.
	 */
	public static void redeemCoupon(Activity ctx, int couponId) {
		context = ctx;
		if(ctx instanceof eMMaCouponsInterface) {

			Map<String, String> json = new HashMap<String, String>();
			json.put(getKey(ServerKey.COUPON_ID), String.valueOf(couponId));
			JSONObject jsonObject = new JSONObject(json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("operation", getKey(ServerKey.REDEEMCOUPON));
			params.put("json", jsonObject.toString());
			params.put("apiUser", getApiUser(context));
			params.put("apiKey", getApiKey(context));
			couponsResponseHandler = (eMMaCouponsInterface)ctx;
			callURL(ctx,params,eMMaStatusResponse,null,kRedeemCoupon);
		} else {
			Log ("getCoupons: context is not an eMMaCouponsInterface!");
		}
	}

	public static void cancelCoupon(Activity ctx, int couponId) {
		// Cancels one redemption by default.
		cancelCoupon(ctx, couponId, 1);
	}

	/**
	 * Status-type request; onCouponCancelled reports the outcome the same way as redemption.
	 */
	public static void cancelCoupon(Activity ctx, int couponId, int cancelCount) {
		context = ctx;
		if(ctx instanceof eMMaCouponsInterface) {
			Map<String, String> json = new HashMap<String, String>();
			json.put(getKey(ServerKey.COUPON_ID), String.valueOf(couponId));
			json.put(getKey(ServerKey.CANCELCOUNT), String.valueOf(cancelCount));
			JSONObject jsonObject = new JSONObject(json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("operation", getKey(ServerKey.CANCELCOUPON));
			params.put("json", jsonObject.toString());
			params.put("apiUser", getApiUser(context));
			params.put("apiKey", getApiKey(context));
			couponsResponseHandler = (eMMaCouponsInterface)ctx;
			callURL(ctx,params,eMMaStatusResponse,null,kCancelCoupon);
		} else {
			Log ("getCoupons: context is not an eMMaCouponsInterface!");
		}
	}

	/**
	 * JSON request; the handler passes a parsed coupon only when the reply's status is 214,
	 * otherwise null.
	 */
	public static void getCoupon(Activity ctx, int couponId) {
		context = ctx;
		if(ctx instanceof eMMaCouponsInterface) {
			Map<String, String> json = new HashMap<String, String>();
			json.put(getKey(ServerKey.COUPON_ID), String.valueOf(couponId));
			JSONObject jsonObject = new JSONObject(json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("operation", getKey(ServerKey.GETCOUPON));
			params.put("json", jsonObject.toString());
			params.put("apiUser", getApiUser(context));
			params.put("apiKey", getApiKey(context));
			couponsResponseHandler = (eMMaCouponsInterface)ctx;
			callURL(ctx,params,eMMaJSONResponse,null,kGetCoupon);
		} else {
			Log ("getCoupons: context is not an eMMaCouponsInterface!");
		}
	}

	/**
	 * JSON request; the handler passes the reply's count when its status is 213, otherwise -1.
	 */
	public static void getCouponValidRedeems(Activity ctx, int couponId) {
		context = ctx;
		if(ctx instanceof eMMaCouponsInterface) {
			Map<String, String> json = new HashMap<String, String>();
			json.put(getKey(ServerKey.COUPON_ID), String.valueOf(couponId));
			JSONObject jsonObject = new JSONObject(json);
			Map<String, String> params = new HashMap<String, String>();
			params.put("operation", getKey(ServerKey.GETCOUPONVALIDREDEEMS));
			params.put("json", jsonObject.toString());
			params.put("apiUser", getApiUser(context));
			params.put("apiKey", getApiKey(context));
			couponsResponseHandler = (eMMaCouponsInterface)ctx;
			callURL(ctx,params,eMMaJSONResponse,null,kGetCouponValidRedeem);
		} else {
			Log ("getCoupons: context is not an eMMaCouponsInterface!");
		}
	}

	public static void checkForStrip(Activity ctx) {
		checkForStrip(ctx, null);
	}

	/**
	 * Unlike the other promo checks there is no enabled check; the reply is passed straight to
	 * eMMaStripManager.
	 */
	public static void checkForStrip(Activity ctx, String label){
		try {
			context = ctx;
			Map<String, String> param = new HashMap<String, String>();
			param.put("operation", getKey(ServerKey.CHECKTEXTBANNER));
			Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(ctx);
			if (label != null) {
				dic.put(getKey(ServerKey.STRIP_LABEL), label);
			}
			param.put("json", new JSONObject(dic).toString());
			param.put("apiUser", getApiUser(context));
			param.put("apiKey", getApiKey(context));
			callURL(ctx,param,eMMaJSONResponse,null, kCheckForStrip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a click on a communication with the static context; the operation name is a literal
	 * here, not looked up in the key table.
	 */
	protected static void onCommunicationClicked(
			int comunicationId, String campaignId)
	{
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("operation", "setcommunicationinteract");
			Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(context);
			dic.put(getKey(ServerKey.COMMUNICATION_ID), Integer
					.toString(comunicationId));
			dic.put(getKey(ServerKey.CAMPAIGN_ID), campaignId);
			param.put("json", new JSONObject(dic).toString());
			param.put("apiUser", getApiUser(context));
			param.put("apiKey", getApiKey(context));
			callURL(context, param, eMMaStatusResponse, null, kCommunicationClicked);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the disabled flag and the stored disabled credential pair.
	 */
	private static void enableeMMa(Context context) {
		SharedPreferences sp = context
				.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.putBoolean(keMMaActive, true);
		ed.remove(keMMaLastDisabledApi);
		ed.commit();
	}

	/**
	 * Debug output only when enabled; the tag also comes from the key table.
	 */
	static void Log(String message) {
		if (enableLog) {
			Log.d(getKey(ServerKey.LOGTAG), message);
		}
	}

	/**
	 * The last 9 characters become apiKey and the rest apiUser, so at least 10 characters leave
	 * apiUser non-empty: a 12-character key gives a 3-character apiUser and a 9-character apiKey.
	 * A shorter key stores nothing and leaves any earlier pair in place.
	 */
	private static void generateApiKeyAndApiUserFrom(Context context, String appKey) {
		if (appKey.length() < 10) {
			Log("AppKey is not valid");
		} else {
			String apiUser = appKey.substring(0, appKey.length() - 9);
			String apiKey = appKey.substring(appKey.length() - 9);
			SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			sp.edit().putString(keMMaApiUser, apiUser)
					.putString(keMMaApiKey, apiKey).commit();
		}
	}
	
	private static String getApiUser(Context context) {
		String apiUser = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE).getString(keMMaApiUser, "");
		return apiUser;
	}
	
	private static String getApiKey(Context context) {
		String apiKey = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE).getString(keMMaApiKey, "");
		return apiKey;
	}
	
	/**
	 * The "newUser" marker is put only by newUser, so only a completed first contact sets the
	 * started flag.
	 */
	private static void setSessionStartedIfNecessary(Context context, Map<String, Object> info) {
		if(info!=null && info.containsKey("newUser")) {
			SharedPreferences sp = context
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(keMMaAlreadyStarted, true);
			editor.commit();
		}
	}
	
	/**
	 * After a completed login or register with both values present, the pair is stored for later
	 * fallbacks, then any extras are sent as a separate user update.
	 */
	private static void setUserAndMailIfNecessary(Context context, Map<String, Object> info) {
		if (info != null && (info.containsKey("login") || info.containsKey("register"))) {
			String mail = (String) info.get("mail");
			String userId = (String) info.get("userId");
			if(mail!=null && userId!=null) {
				SharedPreferences sp = context
						.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(keMMaUserMail, mail);
				editor.putString(keMMaUserID, userId);
				editor.commit();
				if(info.containsKey("extras")){
					updateUserWithExtras(context, (Map<String, Object>) info.get("extras"), false);
				}
			}
		}
	}

	/**
	 * The flag records that a request carrying a token completed.
	 */
	private static void setTokenRegisteredIfNecessary(Context context, Map<String, Object> info) {
		if(info!=null && info.containsKey("token")) {
			SharedPreferences sp = context
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(keMMaPushTokenRegistered, true);
			editor.commit();
		}
		if (info != null) {
			String token = (String)info.get("token");
			// A registration is requested again whenever the token the server knows differs from
			// the local one; a request without a token asks only while no local one is stored.
			if (token == null ? GCMessaging.getRegistrationId(context).length() == 0 : !isDeviceRegisteredForPush(context, token)) {
				registerGCM(context);
			}
		}
	}
	
	/**
	 * Error reports are never queued, so a failing report does not produce more reports. A request
	 * already in the current retry list is not added again; others go to the temporal list, and
	 * the timer is started if needed.
	 */
	private static synchronized void addFailRequest(eMMaCustomRequest ecr) {
		if(ecr.details.idws != kErrorWebservice) {
			if(!getFailedRequests().contains(ecr))
				getTemporalFailedRequests().add(ecr);
			checkTimerStatus();
			Log("Request failed added id: "+ecr.details.idws+" with count " + getFailedRequests().size()+getTemporalFailedRequests().size());
		}
	}
	
	/**
	 * getPendingRequests runs first because loading the table also restores the stored counter;
	 * starting from 0 could reuse ids still in the pending file. The counter is saved after every
	 * increment.
	 */
	private static int getNewIdRequest(Context context) {
		getPendingRequests();
		idRequest++;
		SharedPreferences sp = context
				.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(kIdRequest, idRequest);
		editor.commit();
		return idRequest;
	}
	
	/**
	 * Reads through appContext, so before starteMMaSession the read throws and an empty table with
	 * counter 0 is used.
	 */
	private static eMMaPendingRequests loadPendingRequests() {
		eMMaPendingRequests pending;
		try {
			FileInputStream fis = appContext.openFileInput(kPendingFileName);
			ObjectInputStream is = new ObjectInputStream(fis);
			pending = (eMMaPendingRequests)is.readObject();
			is.close();
			fis.close();
			// idRequest resumes from the stored counter when a pending file exists, and is reset
			// to 0 only when loading fails.
			idRequest = appContext
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE)
					.getInt(kIdRequest, 0);
		} catch (Exception e) {
			idRequest = 0;
			pending = new eMMaPendingRequests();
		}
		if(pending==null) {
			idRequest = 0;
			pending = new eMMaPendingRequests();
		}
		return pending;
	}
	
	/**
	 * Writes the whole in-memory table; failures are only logged or ignored.
	 */
	private static void savePending(Context context) {
		try {
			FileOutputStream fos = context.openFileOutput(kPendingFileName, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(getPendingRequests());
			os.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Forgets the table in memory and deletes its file; the next access loads an empty one.
	 */
	private static void removePendingRequests(Context context) {
		pendingRequests = null;
		context.deleteFile(kPendingFileName);
	}
	
	/**
	 * First run after 300000 ms (five minutes), then every keMMaTimerInterval.
	 */
	private static void initTimer() {
		timer=new Timer();
		timer.schedule(new timerClass(), 300000, keMMaTimerInterval);
	}
	
	/**
	 * Keeps the timer alive only while failures exist: count 0 stops it, count above 0 with no
	 * timer starts one.
	 */
	private static void checkTimerStatus(){
		int count = getFailedRequests().size()+getTemporalFailedRequests().size();
		if(count==0 && timer!=null){
			timer.cancel();
			timer.purge();
			timer=null;
		}else if(count>0 && timer==null){
			initTimer();
		}
	}
	
	/**
	 * Moves waiting failures into the retry list, retries each, then empties it. Being
	 * synchronized with addFailRequest keeps both lists consistent between the timer thread and
	 * request callbacks.
	 */
	private static synchronized void restartFailed(Context context) {
		getFailedRequests().addAll(getTemporalFailedRequests());
		getTemporalFailedRequests().clear();
		Log("Restarting failed:"+getFailedRequests().toString());
		for(eMMaCustomRequest ecr: getFailedRequests()) {
			repeatRequest(context,ecr);
		}
		getFailedRequests().clear();
		checkTimerStatus();
	}
	
	/**
	 * Retries while numError is below 3: counts 0, 1 and 2 become 1, 2 and 3 with a resend each,
	 * so after three resends the request is dropped. A dropped request may lead to an error
	 * report, which sendErrorForWS limits to one per hour.
	 */
	private static void repeatRequest(Context context, eMMaCustomRequest ecr) {
		int numError = ecr.details.numError;
		if (numError < 3) {
			numError++;
			ecr.details.numError = numError;
			Log("Restarting request failed (" + ecr.details.numError + ")");
			// Refresh UDID
			if (!getUUID(context).equals("")) {
				if (ecr.details.parameters.containsKey(ServerKey.UDID)) {
					ecr.details.parameters.put(getKey(ServerKey.UDID), getUUID(context));
				} else if (ecr.details.parameters.containsKey("json")) {
					// Puts the current id into the JSON payload, so requests queued before the
					// advertising id was known are sent with it.
					String json = ecr.details.parameters.get("json");
					JSONObject object;
					try {
						object = new JSONObject(json);
						object.put(getKey(ServerKey.UDID), getUUID(context));
						ecr.details.parameters.put("json", object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Process request
				eMMaCustomRequest necr = new eMMaCustomRequest(context,
						ecr.details, ecr.userInfo,
						19);
				// The new request reuses the same details, so numError and the tag carry over; the
				// old one is cancelled below.
				necr.execute();
			} else {
				addFailRequest(ecr);
			}
			ecr.cancel(true);
		} else {
			// Reached the max num of retries
			if (ecr.details.errorType != 0) {
				Log("Request failed with error:" + ecr.details.errorType);
				if (!isOnline()) {
					sendErrorForWS(ecr.details.idws, ecr.details.errorType);
				}
			} else {
				Log("Request failed with unspecified error");
				sendErrorForWS(ecr.details.idws, ecr.details.errorType);
			}
		}
	}
	
	/**
	 * Replays every persisted request younger than 1800000000 ms (about 20.8 days) except webview
	 * and tab checks; repeatNow replays all. Replays carry null userInfo, so completion hooks such
	 * as storing login data do not run. The table is then emptied in memory.
	 */
	private static void repeatPendingRequests(Context context, boolean repeatNow) {
		ArrayList<eMMaRequestDetails> erds = getPendingRequests().requests();
		for (eMMaRequestDetails ecd: erds) {
			if ((new Date().getTime() - ecd.timestamp < 1800000000l && ecd.idws != kWebView && ecd.idws != kTabBarView) || repeatNow) {
				new eMMaCustomRequest(context, ecd, null, 19).execute();
			}
		}
		getPendingRequests().clear();
	}
	
	/**
	 * Uses the static context; true only for a connected or connecting active network.
	 */
	private static boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Sends at most one error report per hour (3600000 ms) using the time stored in preferences.
	 * The report text is "idws|error|date|" followed by apiUser and apiKey, sent as a status-type
	 * request.
	 */
	private static void sendErrorForWS(int idws, int error) {
		if(lastTimeError==0){
			lastTimeError = context
					.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE)
					.getLong(keMMaLastTimeKey, 0);
		}
		if((lastTimeError!=0 && new Date().getTime()-lastTimeError > 3600000)|| lastTimeError==0) {
			if(idws != kErrorWebservice) {
				String errorString = idws + "|" + error + "|" + new Date() + "|" + getApiUser(context)+getApiKey(context);
				Map<String, String> dic = new HashMap<String, String>();
				dic.put("error", errorString);
				Log("Sending error (ID=8)");
				callURL(context,dic,eMMaStatusResponse,null,kErrorWebservice);
				SharedPreferences sp = context
						.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
				SharedPreferences.Editor e=sp.edit();
				e.putLong(keMMaLastTimeKey, new Date().getTime());
				e.commit();
			}
		}
	}
	
	static boolean isAdTrackerEnabled() {
		return adTrackerEnabled;
	}
	
	/**
	 * Reads the stored id directly, without the cache used by loadInternalID.
	 */
	private static int geteMMaInternalID(Context context) {
		return context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE).getInt(keMMaInternalID, 0);
	}
	
	/**
	 * Fills the cache from preferences when empty; 0 is treated as no id, so a server id of 0
	 * cannot be told apart from none.
	 */
	private static boolean loadInternalID(Context ctx) {
		if(eMMaInternalID == 0) {
			eMMaInternalID = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE).getInt(keMMaInternalID, 0);
			if(eMMaInternalID == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Updates cache and preferences together, so loadInternalID and geteMMaInternalID agree.
	 */
	private static void saveInternalID(Context ctx, int ID) {
		eMMaInternalID = ID;
		SharedPreferences sp = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);		
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(keMMaInternalID, ID);
		ed.commit();
	}

	/**
	 * Same caching as loadInternalID, for the stored user JSON; null means nothing stored.
	 */
	private static boolean loadInternalUserInfo(Activity ctx) {
		if(eMMaInternalData == null) {
			eMMaInternalData = ctx.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE).getString(keMMaInternalData, null);
			if(eMMaInternalData == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Merges new keys into the stored JSON, new values replacing old: stored {"a":1,"b":2} plus
	 * {"b":3,"c":4} gives {"a":1,"b":3,"c":4}. Cache and preference are updated together.
	 */
	private static void saveInternalData(Context ctx, JSONObject userInfo) {
		if(userInfo != null) {
			SharedPreferences sp = ctx.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);		
			SharedPreferences.Editor ed = sp.edit();
			String jsonString = sp.getString(keMMaInternalData, null);
			JSONObject json;
			try {
				if (jsonString!=null){
					json=new JSONObject(jsonString);
				} else {
					json = new JSONObject();
				}
				for( Iterator i = userInfo.keys(); i.hasNext(); )
				{
					String key = (String) i.next();
					json.putOpt(key, userInfo.opt(key));
				}
				eMMaInternalData = json.toString();
				ed.putString(keMMaInternalData, eMMaInternalData);
				ed.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created on first use; disableeMMa sets both lists to null, and these getters recreate them.
	 */
	private static List<eMMaCustomRequest> getFailedRequests() {
		if (failedRequests == null) {
			failedRequests = new ArrayList<eMMaCustomRequest>();
		}
		return failedRequests;
	}

	private static List<eMMaCustomRequest> getTemporalFailedRequests() {
		if (temporalFailedRequests == null) {
			temporalFailedRequests = new ArrayList<eMMaCustomRequest>();
		}
		return temporalFailedRequests;
	}

	/**
	 * Loads from the file only when nothing is in memory.
	 */
	private static eMMaPendingRequests getPendingRequests() {
		if (pendingRequests == null) {
			pendingRequests = loadPendingRequests();
		}
		return pendingRequests;
	}

	/**
	 * Handles a request whose reply text is in ecr.details.response. JSON replies that fail to
	 * parse or contain the error key are marked for repeat; otherwise treatDataResponse decides.
	 * Status replies are parsed as integers. A finished request leaves the pending table and runs
	 * the session, login and token hooks.
	 */
	static void onRemoteCallComplete(Context context, eMMaCustomRequest ecr) {
		boolean emmaDisabled = false;
		switch(ecr.details.responseType) {
			case eMMaJSONResponse: {
				// If we got a JSON response
				Log("JSON response:" + ecr.details.response + " forID:"+ecr.details.idws);
				boolean error = false;
                JSONObject json = null;
				try {
					json = new JSONObject(ecr.details.response);
				} catch (JSONException e) {
					if ((ecr.details.idws == kNewUser || ecr.details.idws == kUpdateUser)
							&& ecr.details.response == "666") {
						disableeMMa(context);
						emmaDisabled = true;
						ecr.details.needToRepeat = false;
					} else {
						error = true;
					}
				}
				if (!error && json != null && !json.has(keMMaError)) {
					error = false;
				} else {
					error = true;
				}
				if (!error) {
					try {
						if (treatDataResponse(context, json, ecr.details.idws, ecr.userInfo)) {
							ecr.details.needToRepeat = false;
						} else {
							ecr.details.needToRepeat = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (!emmaDisabled) {
						ecr.details.needToRepeat = true;
						ecr.details.errorType = eMMaErrorJSONInvalid;
					}
				}
			} break;
			case eMMaStatusResponse: {
				// If we got a status response
				Log("Status response:" + ecr.details.response + " forID:"+ecr.details.idws);
				// Trimmed because the code may arrive with surrounding whitespace: " 200\n" parses
				// as 200, while text that is not a number falls back to 0 and counts as a failure.
				ecr.details.response = ecr.details.response.trim();
				int value = 0;
				try {
					value = Integer.parseInt(ecr.details.response);
				} catch (Exception e) {
					Log("value error "+ecr.details.response);
				}
				// On a failing status, coupon calls tell the handler false and stop; every other
				// request repeats with the status as its error type.
				if(checkStatus(value)) {
					switch(ecr.details.idws) {
						case kRedeemCoupon:
							if(couponsResponseHandler!=null){
								couponsResponseHandler.onCouponRedemption(false);
							} 
							couponsResponseHandler = null;
							ecr.details.needToRepeat = false;
							break;
						case kCancelCoupon:
							if(couponsResponseHandler!=null){
								couponsResponseHandler.onCouponCancelled(false);
							} 
							couponsResponseHandler = null;
							ecr.details.needToRepeat = false;						
							break;
						default:
							ecr.details.needToRepeat = true;
							ecr.details.errorType = value;
							break;
					}
				} else {
					// 299 lies in the success range, so the purchase still completes and only a
					// warning is logged.
					if (ecr.details.idws == kAddPurchase && value == 299) {
							Log("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");		
					}
					ecr.details.needToRepeat = false;
				}
			} break;
		}
		if (ecr.details.needToRepeat) {
			// If repeat needed
			addFailRequest(ecr);
			Log("Request finished with ID:"+ecr.details.idws+" and FAIL flag");
		} else {
			if (!emmaDisabled) {
				// If final status
				getPendingRequests().removeKey(String.valueOf(ecr.details.tag));
				savePending(context);
				setSessionStartedIfNecessary(context, ecr.userInfo);
				setUserAndMailIfNecessary(context, ecr.userInfo);
				setTokenRegisteredIfNecessary(context, ecr.userInfo);
				Log("Request finished with ID:"+ecr.details.idws);
				switch(ecr.details.idws) {
					case kRedeemCoupon:
						if(couponsResponseHandler!=null){
							couponsResponseHandler.onCouponRedemption(true);
						} 
						break;
					case kCancelCoupon:
						if(couponsResponseHandler!=null){
							couponsResponseHandler.onCouponCancelled(true);
						} 
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * HTTP failures always repeat with error type 2. If a user-info request failed while a caller
	 * was waiting, askingeMMaData is cleared so the next getUserID or getUserInfo can ask again;
	 * the pending flags stay set.
	 */
	static void onRemoteCallFailed(eMMaCustomRequest ecr) {
		ecr.details.needToRepeat = true;
		ecr.details.errorType = eMMaErrorHTTP;
		if (ecr.details.needToRepeat) {
			// If repeat needed
			addFailRequest(ecr);
		}
		Log("Request failed with ID:"+ecr.details.idws);
		if ((ecr.details.idws == kNewUser || ecr.details.idws == kUpdateUser)
				&& (pendingUserInfo || pendingUserID)) {
			askingeMMaData = false;
			Log("No data was available for this user. Next Start Session will retry to get it");
		}
	}
	
	// True when the status value means the request failed
	private static boolean checkStatus(int value) {
		// For example 200 and 299 count as success, while 0, 199 and 300 count as failure.
		return (value == 0 || (value < 200 || value >= 300));
	}
	
	/**
	 * Handles a parsed JSON reply by webservice id. Returning false asks the caller to repeat the
	 * request; cases without handling return true. A missing required field throws JSONException,
	 * which the caller catches.
	 */
	private static boolean treatDataResponse(Context context, JSONObject info, int idws, Map<String, Object> userInfo) throws JSONException {
		boolean ret = true;
		switch(idws){
			case kUpdateUser: {
				// Update user data response
				String errorn = info.getString("error");
				if(errorn!=null && errorn.equals("0"))
	            {
					JSONObject response = info.getJSONObject("response");
					JSONObject jsonInfo =response.getJSONObject("info");
					int userId = response.getInt(getKey(ServerKey.SDKUSERID));
					saveInternalID(context, userId);
					saveInternalData(context, jsonInfo);
					askingeMMaData = false;
					
					if(userInfoDelegate != null) {
						if(pendingUserInfo) {
							pendingUserInfo = false;
							userInfoDelegate.OnGetUserInfo(new JSONObject(eMMaInternalData));
						}
						if(pendingUserID) {
							pendingUserID = false;
							userInfoDelegate.OnGetUserID(userId);
						}
					}
	            } else {
	            	if(errorn != null && errorn.equals("deprecated")) {
	            		disableeMMa(context);
	            	} else {
	            		ret = false;
	            	}
	            }
			} break;
			case kFirstLogin: break;
			case kNewRegister: break;
			case kWebView:{
				// Check WebView response
				ViewGroup v = (ViewGroup) userInfo.get(getKey(ServerKey.VIEWLAYOUT));
				String error = info.getString("error");
				if (error != null && error.equals("0")) {
					JSONObject response = info.getJSONObject("response");
					String url = response.getString("URL");
					String idPromo;
					if (userInfo.containsKey(getKey(ServerKey.WEBVIEWPARAMS))) {
						String webviewParams = (String) userInfo
								.get(getKey(ServerKey.WEBVIEWPARAMS));
						// Params are appended with "&" when the URL already has a query, else with
						// "?": a URL ending "?a=1" plus "b=2" gives "?a=1&b=2".
						if (url.contains("?")) {
							url = url + "&" + webviewParams;
						} else {
							url = url + "?" + webviewParams;
						}
					}
					int canClose = response.getInt("canClose");

					if (response.has("id")) {
						idPromo = response.getString("id");
					} else {
						idPromo = "0";
					}
					String timesString;
					if (response.has("times")) {
						timesString = response.getString("times");
					} else {
						timesString = "0";
					}

					// A times of 0 means the promo is shown on every reply; a positive value
					// limits it per promo id.
					int times = Integer.valueOf(timesString);

					boolean isPromoToBeShown=true;
					JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
					// Filters are skipped while a rich push is shown. Each present filter resets
					// the result to whether it matched; with AND a mismatch ends the chain with
					// false, otherwise a match ends it with true. OS, app version, country and
					// city are checked in that order, and city is always the last word.
					if (!richPushShown && filterInfo!=null){
						boolean andFilter = filterInfo.optBoolean("AND",true);

						boolean continueChecking = true;
						// Check if filtered by OS
						JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
						if(osVersions!=null){
							isPromoToBeShown = false;
							String firmware = String.valueOf(Build.VERSION.SDK_INT);
							if (firmware == null) {
								firmware = "Android undefined";
							} else {
								firmware = "Android "+ firmware;
							}

							for (int i=0;i<osVersions.length() && !isPromoToBeShown;i++){
								if (osVersions.optString(i).equals(firmware))
									isPromoToBeShown = true;
							}
							if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
								continueChecking=true;
							} else {
								continueChecking=false;
							}
						}
						// Check if filtered by APP VERSION
						if (continueChecking){
							JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
							if(appVersions!=null){
								isPromoToBeShown = false;
								String appVersion = "Undefined";
								try {
									appVersion = context.getPackageManager()
											.getPackageInfo(context.getPackageName(), 0).versionName;
								} catch (Exception e1) {}

								for (int i=0;i<appVersions.length() && !isPromoToBeShown;i++){
									if (appVersions.optString(i).equals(appVersion))
										isPromoToBeShown = true;
								}
								if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
									continueChecking=true;
								} else {
									continueChecking=false;
								}
							}
						}
						// Check if filtered by COUNTRY
						if (continueChecking){
							JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
							if(countryObject!=null){
								String countryName = countryObject.optString("NAME");
								isPromoToBeShown = false;
								// When location has not resolved a country, country is null and a
								// COUNTRY filter does not match.
								if (countryName.equals(country)){
									isPromoToBeShown = true;
								}
								if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
									continueChecking=true;
								} else {
									continueChecking=false;
								}
							}
						}
						// Check if filtered by CITY
						if (continueChecking){
							JSONObject cityObject = filterInfo.optJSONObject("CITY");
							if(cityObject!=null){
								String cityName = cityObject.optString("NAME");
								isPromoToBeShown = false;
								if (cityName.equals(city)){
									isPromoToBeShown = true;
								}
							}
						}
					}

                                        if (isPromoToBeShown && !richPushShown) {
                                            if (times==0) {
						Log("Showing webView with url:" + url);
						// The overlay starts invisible and goes below the other children of the
						// content view, then moves to the front unless the parent is a
						// LinearLayout.
						rl = new RelativeLayout(context);
						rl.setLayoutParams(new TableRow.LayoutParams(
								TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.FILL_PARENT));
						webview = eMMaWebView.getWebView(context, url, webviewDelegate, true, true, idPromo);
						rl.addView(webview, 0);
						rl.setVisibility(View.INVISIBLE);
						if (canClose == 1) {
							Button b;
							// A custom close button given to checkForWebview replaces the default
							// "X"; the button is only added when the reply allows closing.
							if (userInfo
								.containsKey(getKey(ServerKey.CUSTOMBUTTONWEBVIEW))) {
								b = (Button) userInfo
										.get(getKey(ServerKey.CUSTOMBUTTONWEBVIEW));
							} else {
								b = new Button(context);
								b.setText("X");
							}
							b.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View view) {
									if (rl != null && webview != null) {
										rl.setVisibility(View.GONE);
										rl.removeAllViews();
                                                                        eMMaWebView.campaignId=null;
										webview.destroy();
									}
									rl = null;
									webview = null;
								}
							});
							RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
							rlp.setMargins(0, 5, 5, 0);
							b.setLayoutParams(rlp);
							rl.addView(b);
						} 
						v.addView(rl, 0);
						if (!(v instanceof LinearLayout)) {
							rl.bringToFront();
						}
					                    } else {
                                                // The count is kept per promo id. With times 2: the
                                                // first reply stores 1 and shows, the second finds 1
                                                // < 2, stores 2 and shows, the third finds 2 < 2
                                                // false and shows nothing.
                                                boolean isPromoToBeShownTimes=false;
						SharedPreferences sp = context
								.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
						String idPromoTreated = "eMMa_promoview_"+idPromo;
						int timesSaved;
						if (sp.contains(idPromoTreated)){
							timesSaved = sp.getInt(idPromoTreated, 0);
							if(timesSaved<times) {
                                        isPromoToBeShownTimes = true;
								timesSaved++;
							}
						} else {
							isPromoToBeShownTimes = true;
							timesSaved = 1;
						}
						if(isPromoToBeShownTimes) {
							SharedPreferences.Editor e = sp.edit();
							e.putInt(idPromoTreated, timesSaved);
                                                e.commit();
						Log("Showing webView with url:" + url);
						rl = new RelativeLayout(context);
						rl.setLayoutParams(new TableRow.LayoutParams(
								TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.FILL_PARENT));
						webview = eMMaWebView.getWebView(context, url, webviewDelegate, true, true, idPromo);
						rl.addView(webview, 0);
						rl.setVisibility(View.INVISIBLE);
						if (canClose == 1) {
							Button b;
							if (userInfo
								.containsKey(getKey(ServerKey.CUSTOMBUTTONWEBVIEW))) {
								b = (Button) userInfo
										.get(getKey(ServerKey.CUSTOMBUTTONWEBVIEW));
							} else {
								b = new Button(context);
								b.setText("X");
							}
							b.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View view) {
									if (rl != null && webview != null) {
										rl.setVisibility(View.GONE);
										rl.removeAllViews();
										eMMaWebView.campaignId=null;
										webview.destroy();
									}
									rl = null;
									webview = null;
								}
							});
							RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
							rlp.setMargins(0, 5, 5, 0);
							b.setLayoutParams(rlp);
							rl.addView(b);
						} 
						v.addView(rl, 0);
						if (!(v instanceof LinearLayout)) {
							rl.bringToFront();
						}
						}
                                            }
                                    }
				} 
			}; break;
			case kTabBarView: {
				// Catch tabbar creation
				TabHost mTabHost = null;
				// Unboxing needs the entry, which checkForPromoOnTabHost always puts.
				boolean forFragment = (boolean)userInfo.get("forFragment");
				if (userInfo.containsKey("tabHost")) {
					mTabHost = (TabHost) userInfo.get("tabHost");
					// setup() is called on the TabHost before any tab can be added to it.
					mTabHost.setup();
				}

				String errorTab = info.getString("error");
				if(errorTab!=null && errorTab.equals("0"))
		        {
					JSONObject response =info.getJSONObject("response");
					String url = response.getString("URL");
					if (userInfo.containsKey("webviewParams")) {
						String webviewParams = (String) userInfo.get("webviewParams");
						if (url.contains("?")) {
							url = url+"&"+webviewParams;
						} else {
							url = url+"?"+webviewParams;
						}
					}

					String name = null;
					if (response.has("tab_name")) {
						name=response.getString("tab_name");
						// Empty names and image URLs count as missing, which picks the default
						// indicator below.
						if (name!= null && name.length() <= 0) {
							name = null;
						}
					}

					String urlImage = null;
					if (response.has("tab_image")) {
						urlImage=response.getString("tab_image");
						if (urlImage!= null && urlImage.length() <= 0) {
							urlImage = null;
						}
					}

					String idPromo;
					if (response.has("id")) {
						idPromo=response.getString("id");
					} else {
						idPromo = "0";
					}

					String timesString;
					if (response.has("times")) {
						timesString = response.getString("times");
					} else {
						timesString = "0";
					}

					int times = Integer.valueOf(timesString);

                    boolean isPromoToBeShown=true;

					JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
					// Same filter chain as the webview case, but it runs even while a rich push is
					// shown.
					if (filterInfo != null) {
						boolean andFilter = filterInfo.optBoolean("AND",true);

						 boolean continueChecking = true;
                                        // Check if filtered by OS
                                                JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                                                if(osVersions!=null){
                                                    isPromoToBeShown = false;
                                                                String firmware = String.valueOf(Build.VERSION.SDK_INT);
                                                                if (firmware == null) {
                                                                    firmware = "Android undefined";
                                                            } else {
                                                                firmware = "Android "+ firmware;
                                                            }
                                                    
                                                    for (int i=0;i<osVersions.length() && !isPromoToBeShown;i++){
                                                        if (osVersions.optString(i).equals(firmware))
                                                            isPromoToBeShown = true;
                                                    }
                                                    if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
                                                        continueChecking=true;
                                                    } else {
                                                        continueChecking=false;
                                                    }
                                                }
                                                // Check if filtered by APP VERSION
                                                if (continueChecking){
                                                    JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                                                    if(appVersions!=null){
                                                        isPromoToBeShown = false;
                                                        String appVersion = "Undefined";
                                                        try {
                                                            appVersion = context.getPackageManager()
                                                                    .getPackageInfo(context.getPackageName(), 0).versionName;
                                                        } catch (Exception e1) {}
                                                        
                                                        for (int i=0;i<appVersions.length() && !isPromoToBeShown;i++){
                                                            if (appVersions.optString(i).equals(appVersion))
                                                                isPromoToBeShown = true;
                                                        }
                                                        if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
                                                            continueChecking=true;
                                                        } else {
                                                            continueChecking=false;
                                                        }
                                                    }
                                                    }
                                                // Check if filtered by COUNTRY 
                                                if (continueChecking){
                                                    JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                                                if(countryObject!=null){
                                                        String countryName = countryObject.optString("NAME");
                                                        isPromoToBeShown = false;
                                                        if (countryName.equals(country)){
                                                            isPromoToBeShown = true;
                                                        }
                                                        if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
                                                            continueChecking=true;
                                                    } else {
                                                            continueChecking=false;
                                                    }
                                                }
                                                }
                                                // Check if filtered by CITY 
                                                if (continueChecking){
                                                    JSONObject cityObject = filterInfo.optJSONObject("CITY");
                                                    if(cityObject!=null){
                                                        String cityName = cityObject.optString("NAME");
                                                        isPromoToBeShown = false;
                                                        if (cityName.equals(city)){
                                                            isPromoToBeShown = true;
                                                        }
                                                        } 
                                                    }
					}
					
					if(isPromoToBeShown) {
						if(times==0) {
							// For fragments the app receives the URL with defaults "PROMO" for a
							// missing name and "" for a missing image; no tab is added.
							if (forFragment) {
								Log("Sending webview for fragment with url:" + url);
								eMMaFragmentWebView.promoId = idPromo;
								if(name == null) {
                                                                        name = "PROMO";
								}
								if(urlImage == null) {
									urlImage = "";
								}
								fragmentDelegate.onAddeMMaTab(url, name, urlImage);
							} else {
								Log("Showing TabHostWebView with url:" + url);
								// The tab loads eMMaTabWebView with the URL, back handler, top bar
								// and promo id as intent extras.
								Intent intent = new Intent(context, eMMaTabWebView.class);
								intent.putExtra("url", url);
								if (userInfo.containsKey("onBack")) {
									intent.putExtra("onBack", (Serializable) userInfo.get("onBack"));
								}
								if (userInfo.containsKey("topBar")) {
									intent.putExtra("topBar", (Serializable) userInfo.get("topBar"));
								}
								intent.putExtra("promoId", idPromo);

								TabHost.TabSpec spec = null;
								if (userInfo.containsKey("tabSpec")) {
									spec = (TabHost.TabSpec) userInfo.get("tabSpec");
								}

								// With neither name nor image, a spec given by the app keeps its
								// own indicator and a new spec is labelled "PROMO"; otherwise the
								// indicator gets the name and the downloaded image.
								if (name == null && urlImage == null) {
                                                                        if (spec == null) { 
                                                                                spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
									spec.setIndicator("PROMO", null);
								}
								} else {
                                                                        if (spec==null){
								spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                                                        }
								Drawable dr = null;
								if (urlImage != null) {
									dr = getDrawableFromURL(urlImage);
								}
								spec.setIndicator(name, dr);
							}
								spec.setContent(intent);
								mTabHost.addTab(spec);
							}
						} else {
                            boolean isPromoToBeShownTimes=false;
							SharedPreferences sp = context
									.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
							// Tab promos keep their own counter, separate from the webview counter
							// of the same id.
							String idPromoTreated = "eMMa_promoTabview_"+idPromo;
							int timesSaved;
							if (sp.contains(idPromoTreated)){
								timesSaved = sp.getInt(idPromoTreated, 1);
								if(timesSaved<times) {
                                                                        isPromoToBeShownTimes = true;
									timesSaved++;
								}
							} else {
                                                                isPromoToBeShownTimes = true;
								timesSaved = 1;
							}
							if(isPromoToBeShownTimes) {
								SharedPreferences.Editor e = sp.edit();
								e.putInt(idPromoTreated, timesSaved);
								e.commit();
								if (forFragment) {
									Log("Sending webview for fragment with url:" + url);
									eMMaFragmentWebView.promoId = idPromo;
									if(name == null) {
										name = "PROMO";
									}
									if(urlImage == null) {
										urlImage = "";
									}
									fragmentDelegate.onAddeMMaTab(url, name, urlImage);
								} else {
									Log("Showing TabHostWebView with url:" + url);
									Intent intent = new Intent(context, eMMaTabWebView.class);
									intent.putExtra("url", url);
									if (userInfo.containsKey("onBack")) {
										intent.putExtra("onBack", (Serializable) userInfo.get("onBack"));
									}
									if (userInfo.containsKey("topBar")) {
										intent.putExtra("topBar", (Serializable) userInfo.get("topBar"));
									}

									TabHost.TabSpec spec = null;
									if (userInfo.containsKey("tabSpec")) {
										spec = (TabHost.TabSpec) userInfo.get("tabSpec");
									}
									if (name == null && urlImage == null) {
										if (spec == null) {
											spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
											spec.setIndicator("PROMO", null);
										}
									} else {
										if (spec == null) {
											spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
										}
										spec.setIndicator(name, (urlImage != null ? getDrawableFromURL(urlImage) : null));
									}
									spec.setContent(intent);
									mTabHost.addTab(spec);
								}
							}
						}
					}
		        }
			}; break;
			// Stores the latest push exactly as onMessageReceived does, pending flag included.
			// When its id is not in the seen list, the saved Activity class is started with the
			// notification extra, and its continuePushSystem then shows the push.
			case kGetLastPush: {
				String errorp = info.getString("error");
				if(errorp!=null && errorp.equals("0"))
	            {
					JSONObject response =info.getJSONObject("response");
					Log("getLastPushResponse: " + response.toString());
					String productId = response.getString("productId");
					String idPush = response.getString("id");
					String message = response.getString("text");

					String url = null;
					String picture = null;
					if (response.has("url")) {
						url = response.optString("url", null);
					}
					if (response.has("richPicture")) {
						picture = response.optString("richPicture", null);
					}

					Editor edit = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE).edit();
					edit.putString(keMMaNotificationMessage, message);
					edit.putString(keMMaNotificationId, idPush);
					edit.putString(keMMaNotificationProductId, productId);
					edit.putString(keMMaNotificationUrl, url);
					edit.putString(keMMaNotificationRichPictureUrl, picture);
					edit.putBoolean(keMMaPushPending, true);
					edit.commit();

					ArrayList<String> seenIds = (ArrayList<String>) loadObject(context, keMMaidPushSeen);
					if (seenIds == null || !seenIds.contains(idPush)) {
						Class<?> startClass = (Class<?>) loadObject(context, keMMaC2DMStartClassFile);
						if (startClass != null) {
							Intent intent = new Intent(context, startClass);
							intent.putExtra(keMMaStartFromNotification, true);
							context.startActivity(intent);
						}
					}
	            }
			}; break;
			case kGetGCMProjectID: {
				String errorc = info.getString("error");
				if(errorc!=null && errorc.equals("0"))
		        {
					// The reply's response field is the sender id, compared with the stored one.
					String mail = info.getString("response");
					SharedPreferences sp = context
							.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
					String senderId = sp.getString(keMMaGCMSenderId, "");
					// A changed sender id unregisters the previous registration if one existed,
					// marks the token as not registered and stores the new id; registration goes
					// on only when a push start call set continuePushSystem. An unchanged id does
					// nothing.
					if(!senderId.equals(mail)) {
						if(senderId.length()>0) {
							Log("Unregistering previous id");
							GCMessaging.unregister(context);
						}
						
						Log("Registering new project ID: "+mail);
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean(keMMaPushTokenRegistered, false);
						edit.putString(keMMaGCMSenderId, mail);
						edit.commit();
						if(continuePushSystem) {
							continueStartPushSystem(context);
						}
					}
		        }else if(errorc!=null && errorc.equals("1")) {
		        	Log("You need to provide to eMMa your Project ID for the GCM servers.");
		        }
			}; break;
			case kSetPushViewed: break;
            case kDeleteToken: break;
            case kTrackEvent: break;
			case kAdBall: {
				// Same filter chain and URL params as the webview case; a positive times count is
				// tracked under its own per-promo key.
				ViewGroup v = (ViewGroup) userInfo.get(getKey(ServerKey.VIEWLAYOUT));
				String error = info.getString("error");
				if (error != null && error.equals("0")) {
					JSONObject response = info.getJSONObject("response");
					String url = response.getString("URL");
					String imageUrl = response.getString("IMAGE_URL");
					if (userInfo.containsKey(getKey(ServerKey.WEBVIEWPARAMS))) {
						String webviewParams = (String) userInfo
								.get(getKey(ServerKey.WEBVIEWPARAMS));
						if (url.contains("?")) {
							url = url + "&" + webviewParams;
						} else {
							url = url + "?" + webviewParams;
						}
					}

					String idPromo;
					if (response.has("id")) {
						idPromo = response.getString("id");
					} else {
						idPromo = "0";
					}

					String timesString;
					if (response.has("times")) {
						timesString = response.getString("times");
					} else {
						timesString = "0";
					}

					int times = Integer.valueOf(timesString);

					boolean isPromoToBeShown=true;
                                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");

                                       if (filterInfo!=null){
                                                boolean andFilter = filterInfo.optBoolean("AND",true);

                                                boolean continueChecking = true;
                                        // Check if filtered by OS
                                                JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                                                if(osVersions!=null){
                                                    isPromoToBeShown = false;
                                                                String firmware = String.valueOf(Build.VERSION.SDK_INT);
                                                                if (firmware == null) {
                                                                    firmware = "Android undefined";
                                                            } else {
                                                                firmware = "Android "+ firmware;
                                                            }
                                                    
                                                    for (int i=0;i<osVersions.length() && !isPromoToBeShown;i++){
                                                        if (osVersions.optString(i).equals(firmware))
                                                            isPromoToBeShown = true;
                                                    }
                                                    if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
                                                        continueChecking=true;
                                                    } else {
                                                        continueChecking=false;
                                                    }
                                                }
                                                // Check if filtered by APP VERSION
                                                if (continueChecking){
                                                    JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                                                    if(appVersions!=null){
                                                        isPromoToBeShown = false;
                                                        String appVersion = "Undefined";
                                                        try {
                                                            appVersion = context.getPackageManager()
                                                                    .getPackageInfo(context.getPackageName(), 0).versionName;
                                                        } catch (Exception e1) {}
                                                        
                                                        for (int i=0;i<appVersions.length() && !isPromoToBeShown;i++){
                                                            if (appVersions.optString(i).equals(appVersion))
                                                                isPromoToBeShown = true;
                                                        }
                                                        if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
                                                            continueChecking=true;
                                                        } else {
                                                            continueChecking=false;
                                                        }
                                                    }
                                                    }
                                                // Check if filtered by COUNTRY 
                                                if (continueChecking){
                                                    JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                                                if(countryObject!=null){
                                                        String countryName = countryObject.optString("NAME");
                                                        isPromoToBeShown = false;
                                                        if (countryName.equals(country)){
                                                            isPromoToBeShown = true;
                                                        }
                                                        if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
                                                            continueChecking=true;
                                                    } else {
                                                            continueChecking=false;
                                                    }
                                                }
                                                }
                                                // Check if filtered by CITY 
                                                if (continueChecking){
                                                    JSONObject cityObject = filterInfo.optJSONObject("CITY");
                                                    if(cityObject!=null){
                                                        String cityName = cityObject.optString("NAME");
                                                        isPromoToBeShown = false;
                                                        if (cityName.equals(city)){
                                                            isPromoToBeShown = true;
                                                        }
                                                }
                                                }
                                            }



                                        if (isPromoToBeShown) {
                                            if (times==0) {
						Log("Showing adBall with url:" + url);
						// Any earlier ball is removed first, so at most one is attached.
						closeAdBall();
						adBall = new eMMaAdBall(context, idPromo, url, imageUrl, adBallDelegate);
						v.addView(adBall, 0, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
						if (!(v instanceof LinearLayout)) {
							adBall.bringToFront();
						}
                  } else {
                                                boolean isPromoToBeShownTimes=false;
						SharedPreferences sp = context
								.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
						String idPromoTreated = "eMMa_adball_"+idPromo;
						int timesSaved;
						if (sp.contains(idPromoTreated)){
							timesSaved = sp.getInt(idPromoTreated, 0);
							if(timesSaved<times) {
                                        isPromoToBeShownTimes = true;
								timesSaved++;
							}
						} else {
							isPromoToBeShownTimes = true;
							timesSaved = 1;
						}
						if(isPromoToBeShownTimes) {
							SharedPreferences.Editor e = sp.edit();
							e.putInt(idPromoTreated, timesSaved);
                                                e.commit();
						Log("Showing adBall with url:" + url);
						closeAdBall();
						adBall = new eMMaAdBall(context, idPromo, url, imageUrl, adBallDelegate);
						v.addView(adBall, 0, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
						if (!(v instanceof LinearLayout)) {
							adBall.bringToFront();
						}
                                            }
					}
                                    }
				}
			} break;
			// Banner timing, position and view limits come from the reply, with optInt giving 0
			// for missing fields. There is no times counter here; eMMaBanner's shouldShow decides
			// whether it is attached.
			case kBanner: {
				ViewGroup v = (ViewGroup) userInfo.get(getKey(ServerKey.VIEWLAYOUT));
				String error = info.getString("error");
				if (error != null && error.equals("0")) {
					JSONObject response = info.getJSONObject("response");
					String url = response.getString("URL");
					String url_banner_sp=response.optString("emma_url_banner_sp",null);
					String url_banner_tb=response.optString("emma_url_banner_tb",null);
					int maxViews = response.optInt("emma_banner_max");
					int timeShowing = response.optInt("emma_banner_time");
					int timeBetween = response.optInt("emma_banner_poll");
					int position = response.optInt("emma_position");
					int showOn = response.optInt("emma_show_on");
					if (userInfo.containsKey("webviewParams")) {
						String webviewParams = (String) userInfo.get("webviewParams");
						if (url.contains("?")) {
							url = url + "&" + webviewParams;
						} else {
							url = url + "?" + webviewParams;
						}
					}

					String idPromo;
					if (response.has("id")) {
						idPromo = response.getString("id");
					} else {
						idPromo = "0";
					}
					boolean isPromoToBeShown = true;
					JSONObject filterInfo = info.optJSONObject("FILTER_INFO");

					if (filterInfo!=null){
						boolean andFilter = filterInfo.optBoolean("AND",true);

						boolean continueChecking = true;
						// Check if filtered by OS
						JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
						if(osVersions!=null){
							isPromoToBeShown = false;
							String firmware = String.valueOf(Build.VERSION.SDK_INT);
							if (firmware == null) {
								firmware = "Android undefined";
							} else {
								firmware = "Android "+ firmware;
							}

							for (int i=0;i<osVersions.length() && !isPromoToBeShown;i++){
								if (osVersions.optString(i).equals(firmware))
									isPromoToBeShown = true;
							}
							if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
								continueChecking=true;
							} else {
								continueChecking=false;
							}
						}
						// Check if filtered by APP VERSION
						if (continueChecking){
							JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
							if(appVersions!=null){
								isPromoToBeShown = false;
								String appVersion = "Undefined";
								try {
									appVersion = context.getPackageManager()
											.getPackageInfo(context.getPackageName(), 0).versionName;
								} catch (Exception e1) {}

								for (int i=0;i<appVersions.length() && !isPromoToBeShown;i++){
									if (appVersions.optString(i).equals(appVersion))
										isPromoToBeShown = true;
								}
								if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
									continueChecking=true;
								} else {
									continueChecking=false;
								}
							}
						}
						// Check if filtered by COUNTRY
						if (continueChecking){
							JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
							if(countryObject!=null){
								String countryName = countryObject.optString("NAME");
								isPromoToBeShown = false;
								if (countryName.equals(country)){
									isPromoToBeShown = true;
								}
								if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown){
									continueChecking=true;
								} else {
									continueChecking=false;
								}
							}
						}
						// Check if filtered by CITY
						if (continueChecking){
							JSONObject cityObject = filterInfo.optJSONObject("CITY");
							if(cityObject!=null){
								String cityName = cityObject.optString("NAME");
								isPromoToBeShown = false;
								if (cityName.equals(city)){
									isPromoToBeShown = true;
								}
							}
						}
					}

					if (isPromoToBeShown) {

						Log("Showing Banner with url:" + url);
						// The old banner goes first, so a second check replaces rather than
						// stacks.
						closeBanner();
						Button b = null;
						if (userInfo
								.containsKey("customButtonBanner")) {
							 b = (Button) userInfo
										.get("customButtonBanner");
						}
					    int topMarginY = 0;
					    if (userInfo.containsKey("topMarginY")) {
						    topMarginY = (int) userInfo.get("topMarginY");
					    }
					    int bottomMarginY = 0;
					    if (userInfo.containsKey("bottomMarginY")) {
						    bottomMarginY = (int) userInfo.get("bottomMarginY");
					    }
						adBanner = new eMMaBanner(context, url, url_banner_sp, url_banner_tb, b, bannerDelegate, timeShowing, timeBetween, maxViews, position, showOn, bottomMarginY, topMarginY, idPromo);
						if (adBanner.shouldShow) {
							v.addView(adBanner, 0, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
							if (!(v instanceof LinearLayout)) {
								adBanner.bringToFront();
							}
						}
					}
				}
		    } break;
			case kGetCoupons:

				// The coupon list is parsed by eMMaCouponsManager and handed to the handler stored
				// by getCoupons.
				if (couponsResponseHandler!=null) {

					if (info!=null){
						couponsResponseHandler.onCouponsReceived(eMMaCouponsManager.parseCouponsResponse(context, info));
					} else {
						ret = false;
						couponsResponseHandler.onCouponsFailure();
					}
				}

				break;
			case kCheckForStrip:
				eMMaStripManager.parseStripResponse(context, info);
				break;
			case kGetCoupon:
				if (couponsResponseHandler!=null) {
					// Only status 214 carries a coupon; anything else is reported as null.
					if (info!=null && info.getInt("status") == 214) {
						couponsResponseHandler.onSingleCouponReceived(eMMaCouponsManager.parseCoupon(context, info.getJSONObject("response")));
					} else {
						couponsResponseHandler.onSingleCouponReceived(null);
					}
				}
				break;
			case kGetCouponValidRedeem:
				if (couponsResponseHandler!=null) {
					// Only status 213 carries a count; otherwise, or when the response field is
					// missing, -1 is reported.
					if (info!=null && info.getInt("status") == 213) {
						couponsResponseHandler.onCouponValidRedeemsReceived(info.optInt("response", -1));
					} else {
						couponsResponseHandler.onCouponValidRedeemsReceived(-1);
					}
				}
				break;
           case kCommunicationClicked:
        	   break;
		}
		return ret;
	}
	
	/**
	 * Downloads and decodes an image on the calling thread; any failure, or data that does not
	 * decode, gives null, and the tab then has no icon.
	 */
	private static Drawable getDrawableFromURL(String src) {
		BitmapDrawable drawable = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			if (myBitmap != null) {
				drawable = new BitmapDrawable(context.getResources(), myBitmap);
			}
		} catch (Exception e) {
		}
		return drawable;
	}

	/**
	 * Runs the same filter chain as the promo handlers and returns its final continue flag. A null
	 * filter gives true, and with AND it is true only when every present filter matched, since one
	 * mismatch stops the chain.
	 */
	protected static boolean checkFilterInfo(JSONObject filterInfo) {
		boolean continueChecking;
		if (filterInfo != null) {
			boolean andFilter = filterInfo.optBoolean("AND", true);
			continueChecking = true;
			boolean isPromoToBeShown;
			// Check if filtered by OS
			JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
			if (osVersions != null) {
				isPromoToBeShown = false;
				String firmware = String.valueOf(Build.VERSION.SDK_INT);
				if (firmware == null) {
					firmware = "Android undefined";
				} else {
					firmware = "Android " + firmware;
				}
				for (int i = 0; i < osVersions.length() && !isPromoToBeShown; i++) {
					if (osVersions.optString(i).equals(firmware))
						isPromoToBeShown = true;
				}
				if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown) {
					continueChecking = true;
				} else {
					continueChecking = false;
				}
			}
			// Check if filtered by APP VERSION
			if (continueChecking) {
				JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
				if (appVersions != null) {
					isPromoToBeShown = false;
					String appVersion = "Undefined";
					try {
						appVersion = context.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0).versionName;
					} catch (Exception e) {}
					for (int i = 0; i < appVersions.length() && !isPromoToBeShown; i++) {
						if (appVersions.optString(i).equals(appVersion))
							isPromoToBeShown = true;
					}
					if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown) {
						continueChecking = true;
					} else {
						continueChecking = false;
					}
				}
			}
			// Check if filtered by COUNTRY
			if (continueChecking) {
				JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
				if (countryObject != null) {
					String countryName = countryObject.optString("NAME");
					isPromoToBeShown = false;
					if (countryName.equals(country)) {
						isPromoToBeShown = true;
					}
					if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown) {
						continueChecking = true;
					} else {
						continueChecking = false;
					}
				}
			}
			// Check if filtered by CITY
			if (continueChecking) {
				JSONObject cityObject = filterInfo.optJSONObject("CITY");
				if (cityObject != null) {
					String cityName = cityObject.optString("NAME");
					isPromoToBeShown = false;
					if (cityName.equals(city)) {
						isPromoToBeShown = true;
					}
					if (andFilter && isPromoToBeShown || !andFilter && !isPromoToBeShown) {
						continueChecking = true;
					} else {
						continueChecking = false;
					}
				}
			}
		} else {
			continueChecking = true;
		}
		return continueChecking;
	}

	/**
	 * Created lazily, so callers never get null; getKey may replace it after a failed lookup.
	 */
	public eMMaServerKeys getServerKeys() {
		if (serverKeys == null) {
			setServerKeys(new eMMaServerKeys());
		}
		return serverKeys;
	}

	public void setServerKeys(eMMaServerKeys serverKeys) {
		this.serverKeys = serverKeys;
	}

	private static class Encryption
	{
		/**
		 * Two lowercase hex digits per byte, zero-padded: bytes 0x05 and 0xAB give "05ab".
		 */
		private static String toHexadecimal(byte[] digest){
			String hash = "";
			for(byte aux : digest) {
				int b = aux & 0xff;
				if (Integer.toHexString(b).length() == 1) hash += "0";
				hash += Integer.toHexString(b);
			}
			return hash;
		}

		/**
		 * Hashes the message's bytes in the platform default charset with the named algorithm and
		 * returns lowercase hex.
		 */
		public static String getStringMessageDigest(String message, String algorithm){
			byte[] digest = null;
			byte[] buffer = message.getBytes();
			try {
				MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
				messageDigest.reset();
				messageDigest.update(buffer);
				digest = messageDigest.digest();
			} catch(NoSuchAlgorithmException ex) {
				System.out.println("Error creando Digest");
			}
			return toHexadecimal(digest);
		}
	}

	/**
	 * Timer task behind the retry loop; it skips a run while no Activity has been stored.
	 */
	private static class timerClass extends TimerTask{

		@Override
		public void run() {
			if(context!=null) {
				restartFailed(context);
			}	
		}
	}
	
	/**
	 * Start-up task. In the background it gets the advertising id, falling back to getOldUUID,
	 * stores it, sends newUser or updateUser, then flushes requests held while the id was missing.
	 * onPostExecute then runs initeMMa on the main thread.
	 */
	private static class GetGoogleAIDAsync extends AsyncTask<Context, Void, Void> {
		private Context mContext;
		@Override
		protected Void doInBackground(Context... params) {
			// Uses the context passed to execute, else the last stored Activity.
			if(params.length > 0) {
				mContext = params[0];
			} else {
				mContext = context;
			}

			if (mContext != null) {
				SharedPreferences sp = mContext.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
				if (!recoveringAID) {
					String id = null;
					try {
						recoveringAID = true;
						// The advertising id lookup blocks, which is why it runs here and not on
						// the main thread.
						id = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
					} catch (Exception e) {
						e.printStackTrace();
						Log("ERROR RECOVERING GoogleAID!");
					}
					if (id == null) {
						id = getOldUUID(mContext);
					}

					SharedPreferences.Editor editor = sp.edit();
					editor.putString(keMMaUUID, id);
					editor.commit();
					// The first run of an installation creates the user; later runs update it and
					// ask for user info again.
					if (isAlreadyStarted(mContext)) {
						updateUser(mContext, true);
					} else {
						newUser(mContext);
					}
					// Requests parked by callURL while the id was empty can be sent now that it is
					// stored.
					restartFailed(mContext);
					recoveringAID = false;
				}
			}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void res){
        	eMMaBaseSDK.getInstance().initeMMa(mContext);
        }    
	}
}
