/*
 * Wraps one SharedPreferences file in a singleton with a getter and setter pair for each key.
 * Every setter writes through one shared static editor and calls commit() at once, so each value
 * is on disk when the setter returns. Each getter applies its own default when the key is absent.
 * Those defaults are mostly empty strings, false or 0, with a few exceptions such as true, 1, 2, 6
 * or "km". Some keys are public for use elsewhere, and the rest are only reachable through the
 * accessors.
 */
package com.quadedor.manager;

import android.content.SharedPreferences;

import com.quadedor.Quadedor;
import com.quadedor.fragment.ProfileLoginFragment;

public class SharedPreferencesManager {
    private static SharedPreferencesManager sharedPreferencesManager;
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor sharedPreferencesEditor;

//  ==========================================================================
//  ========================== DEFAULT VALUES ================================
//  --------------------------------------------------------------------------
    public static String NULL = "nullValue";
    /**
     * These defaults are public and not final, so reassigning one changes the fallback for every
     * getter that uses it.
     */
    public static String EMPTY = "";
    /**
     * Getters for float values pass this Integer, so it is unboxed and widened to 0.0f.
     */
    public static Integer EMPTY_INT = 0;
//  ==========================================================================

    private static String DYNAMIC_HOST = "dynamicHost";

    /**
     * An absent value reads as 6 rather than 0; see getDatabaseModelVersion.
     */
    private static String DATABASE_MODEL_VERSION = "databaseModelVersion";

    /**
     * These public key constants are not final, so code that reassigns one redirects every
     * accessor and direct lookup that uses it to a different key.
     */
    public static String MERAKI_COOKIE = "merakiSystemCookie";
    public static String MERAKI_SSID = "merakiSystemSSIDs";
    public static String MERAKI_DIALOG_FIRST_TIME = "merakiDialogFirstTime";

    public static String PROFILE_DEVICE_ID = "profileDeviceId";

    public static String PROFILE_MESSAGES = "messages";

    public static String PROFILE_LOGIN_STATE = "profileLoginState";

    public static String EMAIL = "email";

    public static String TUTORIAL_SHOWN = "tutorialShown";
    public static String TUTORIAL_REPEATABLE = "tutorialRepeatable";

    private static String USER_ID = "userId";
    private static String SELECTED_LANGUAGE_ID = "selectedLanguageId";
    private static String SHOW_APP_SUGGESTER = "showAppSuggester";
    private static String BOOKING_PHONE = "bookingsPhone";
    private static String BOOKING_NAME = "bookingsName";
    private static String BOOKING_EMAIL = "bookingsEmail";
    private static String STARTING_POINT_LATITUDE = "startingPointLatitude";
    private static String STARTING_POINT_LONGITUDE = "startingPointLongitude";
    private static String DISTANCE_UNIT = "distanceUnit";
    private static String LAST_NOTIFICATION_DATE = "lastNotificationDate";
    private static String NOTIFIED_APPS = "notifiedApps";
    private static String SHOW_PROMOS_TEXT = "shownPromosText";
    private static String LAST_UPDATE_DATE = "lastUpdateDate";
    private static String SERVER_CONTENT_VERSION = "serverContentVersion";
    private static String TIME_ZONE = "timeZone";
    private static String NEW_PROMOS = "areThereNewPromos";
    private static String COUNTR_CODE = "countryCode";
    private static String NOTIFICATIONS_OFFERED = "notificationsOffered";
    private static String REMIND_RATING_DATE = "remindRatingDate";
    private static String SESSION_COUNT = "sessionsCount";
    private static String TIMES_SHOWN_SUGGESTER = "timesShownSuggester";
    private static String SESSION_COUNT_SUGGESTER = "sessionsCountForSuggester";
    private static String LOCAL_CONTENT_VERSION = "localContentVersion";
    private static String DATABASE_VERSION = "databaseVersion";
    private static String NOTIFICATION_ACTIVATED = "notificationsActivated";
    private static String GCM_REGISTRATION_ID = "gcmRegistrationId";
    private static String OFLINE_USER = "offlineUser";
    private static String CLEENUP_NEEDED = "cleanupNeeded";

    public SharedPreferencesManager() {
        // The instance constructor reassigns the static fields, so calling new directly, instead
        // of getInstance(), swaps the file handle and editor for every existing holder.
        // Quadedor.getAppContext() must already be non-null here.
        sharedPreferences = Quadedor.getAppContext().getSharedPreferences("TapCitiesPreferences", 0);
        // One editor is created and shared by all setters, so each commit() also writes any other
        // pending edits made through it.
        sharedPreferencesEditor = sharedPreferences.edit();
    }

    /**
     * Synchronized so that concurrent first calls create one instance and do not replace the
     * static handle and editor twice.
     */
    public static synchronized SharedPreferencesManager getInstance() {
        if (sharedPreferencesManager == null) {
            sharedPreferencesManager = new SharedPreferencesManager();
        }

        return sharedPreferencesManager;
    }

    public void clearAll() {
        // Removes every key in the file, so each getter then falls back to its default; for
        // example, getCleenupNeeded becomes true again and getDatabaseVersion returns 1.
        sharedPreferencesEditor.clear().commit();
    }

    public String getDynamicHost() {
        // A null default lets callers tell "never stored" apart from a stored empty string.
        return sharedPreferences.getString(DYNAMIC_HOST, null);
    }

    public void setDynamicHost(String dynamicHost) {
        // commit() writes synchronously and its boolean success result is discarded here and in
        // every other setter, so a failed write goes unreported.
        sharedPreferencesEditor.putString(DYNAMIC_HOST, dynamicHost).commit();
    }

    public int getDatabaseModelVersion() {
        // Absent means version 6, so a fresh install or a cleared file reports 6.
        return sharedPreferences.getInt(DATABASE_MODEL_VERSION, 6);
    }

    public void setDatabaseModelVersion(int modelVersion) {
        sharedPreferencesEditor.putInt(DATABASE_MODEL_VERSION, modelVersion).commit();
    }

    public void setMerakiCookie(String cookieName) {
        sharedPreferencesEditor.putString(MERAKI_COOKIE, cookieName).commit();
    }

    public String getMerakiCookie() {
        return sharedPreferences.getString(MERAKI_COOKIE, null);
    }

    public void setSSIDs(String SSIDs) {
        sharedPreferencesEditor.putString(MERAKI_SSID, SSIDs).commit();
    }

    public String getSSIDs() {
        // Unlike getMerakiCookie, an unset value comes back as EMPTY, not null.
        return sharedPreferences.getString(MERAKI_SSID, EMPTY);
    }

    public void setMerakiDialogShown(boolean isShown) {
        sharedPreferencesEditor.putBoolean(MERAKI_DIALOG_FIRST_TIME, isShown).commit();
    }

    public boolean isMerakiDialogShown() {
        return sharedPreferences.getBoolean(MERAKI_DIALOG_FIRST_TIME, false);
    }

    public void setProfileDeviceId(int id) {
        sharedPreferencesEditor.putInt(PROFILE_DEVICE_ID, id).commit();
    }

    public int getProfileDeviceId() {
        return sharedPreferences.getInt(PROFILE_DEVICE_ID, 0);
    }

    public void setProfileMessages(String messages) {
        sharedPreferencesEditor.putString(PROFILE_MESSAGES, messages).commit();
    }

    public String getProfileMessages() {
        return sharedPreferences.getString(PROFILE_MESSAGES, EMPTY);
    }

    public void setProfileLoginState(ProfileLoginFragment.Mode profileLoginState) {
        // The enum constant's name() is stored, so a null argument throws NullPointerException
        // before anything is written.
        sharedPreferencesEditor.putString(PROFILE_LOGIN_STATE, profileLoginState.name()).commit();
    }

    public ProfileLoginFragment.Mode getProfileLoginState(ProfileLoginFragment.Mode defMode) {
        // A missing key yields EMPTY, which matches no constant and so falls through to defMode.
        String modeName = sharedPreferences.getString(PROFILE_LOGIN_STATE, EMPTY);
        // Matching by a loop rather than Mode.valueOf means an unknown or renamed stored name
        // returns defMode instead of throwing. For example, if "LOGGED_IN" was stored and that
        // constant no longer exists, the caller's default is returned.
        for (ProfileLoginFragment.Mode mode : ProfileLoginFragment.Mode.values())
            if (mode.name().equals(modeName))
                return mode;
        return defMode;
    }

    public boolean isTutorialShown() {
        return sharedPreferences.getBoolean(TUTORIAL_SHOWN, false);
    }

    public void setTutorialShown(boolean isShown) {
        sharedPreferencesEditor.putBoolean(TUTORIAL_SHOWN, isShown).commit();
    }

    public boolean isTutorialRepeatable() {
        return sharedPreferences.getBoolean(TUTORIAL_REPEATABLE, false);
    }

    public void setTutorialRepeatable(boolean isShown) {
        sharedPreferencesEditor.putBoolean(TUTORIAL_REPEATABLE, isShown).commit();
    }

    public void setEmail(String email) {
        sharedPreferencesEditor.putString(EMAIL, email).commit();
    }

    public String getEmail() {
        return sharedPreferences.getString(EMAIL, null);
    }

    public int getUserId(int defaultValue) {
        // The caller picks the fallback, so the absent value depends on the call site.
        return sharedPreferences.getInt(USER_ID, defaultValue);
    }

    public void setUserId(int value) {
        sharedPreferencesEditor.putInt(USER_ID, value).commit();
    }

    public String getSelectedLanguageId(String defaultValue) {
        return sharedPreferences.getString(SELECTED_LANGUAGE_ID, defaultValue);
    }

    public void setSelectedLanguageId(String value) {
        sharedPreferencesEditor.putString(SELECTED_LANGUAGE_ID, value).commit();
    }

    public boolean getShowAppSuggester() {
        // Defaults to true, so the suggester stays enabled until it is explicitly turned off.
        return sharedPreferences.getBoolean(SHOW_APP_SUGGESTER, true);
    }

    public void setShowAppSuggester(boolean value) {
        sharedPreferencesEditor.putBoolean(SHOW_APP_SUGGESTER, value).commit();
    }

    public String getBookingPhone() {
        // The "" literal has the same value as EMPTY, so both styles of default give the same
        // result.
        return sharedPreferences.getString(BOOKING_PHONE, "");
    }

    public void setBookingPhone(String value) {
        sharedPreferencesEditor.putString(BOOKING_PHONE, value).commit();
    }

    public String getBookingName() {
        return sharedPreferences.getString(BOOKING_NAME, EMPTY);
    }

    public void setBookingName(String value) {
        sharedPreferencesEditor.putString(BOOKING_NAME, value).commit();
    }

    public String getBookingEmail() {
        return sharedPreferences.getString(BOOKING_EMAIL, EMPTY);
    }

    public void setBookingEmail(String value) {
        sharedPreferencesEditor.putString(BOOKING_EMAIL, value).commit();
    }

    public float getStartingPointLatitude() {
        // If nothing is stored, latitude and longitude both read as 0.0, which cannot be told
        // apart from a starting point that was really saved at 0,0.
        return sharedPreferences.getFloat(STARTING_POINT_LATITUDE, EMPTY_INT);
    }

    public void setStartingPointLatitude(float value) {
        sharedPreferencesEditor.putFloat(STARTING_POINT_LATITUDE, value).commit();
    }

    public float getStartingPointLongitude() {
        return sharedPreferences.getFloat(STARTING_POINT_LONGITUDE, EMPTY_INT);
    }

    public void setStartingPointLongitude(float value) {
        sharedPreferencesEditor.putFloat(STARTING_POINT_LONGITUDE, value).commit();
    }

    public String getDistanceUnit() {
        // An unset unit reads as "km".
        return sharedPreferences.getString(DISTANCE_UNIT, "km");
    }

    public void setDistanceUnit(String value) {
        sharedPreferencesEditor.putString(DISTANCE_UNIT, value).commit();
    }

    public String getLastNotificationDate() {
        return sharedPreferences.getString(LAST_NOTIFICATION_DATE, "");
    }

    public void setLastNotificationDate(String value) {
        sharedPreferencesEditor.putString(LAST_NOTIFICATION_DATE, value).commit();
    }

    public String getNotifiedApps() {
        return sharedPreferences.getString(NOTIFIED_APPS, "");
    }

    public void setNotifiedApps(String value) {
        sharedPreferencesEditor.putString(NOTIFIED_APPS, value).commit();
    }

    public String getShowPromosText() {
        return sharedPreferences.getString(SHOW_PROMOS_TEXT, "");
    }

    public void setShowPromosText(String value) {
        sharedPreferencesEditor.putString(SHOW_PROMOS_TEXT, value).commit();
    }

    public String getLastUpdateDate() {
        return sharedPreferences.getString(LAST_UPDATE_DATE, "");
    }

    public void setLastUpdateDate(String value) {
        sharedPreferencesEditor.putString(LAST_UPDATE_DATE, value).commit();
    }

    public int getServerContentVersion() {
        return sharedPreferences.getInt(SERVER_CONTENT_VERSION, 0);
    }

    public void setServerContentVersion(int value) {
        sharedPreferencesEditor.putInt(SERVER_CONTENT_VERSION, value).commit();
    }

    public String getTimeZone() {
        return sharedPreferences.getString(TIME_ZONE, "");
    }

    public void setTimeZone(String value) {
        sharedPreferencesEditor.putString(TIME_ZONE, value).commit();
    }

    public boolean getAreThereNewPromos() {
        return sharedPreferences.getBoolean(NEW_PROMOS, false);
    }

    public void setAreThereNewPromos(boolean value) {
        sharedPreferencesEditor.putBoolean(NEW_PROMOS, value).commit();
    }

    public String getCountryCode() {
        return sharedPreferences.getString(COUNTR_CODE, EMPTY);
    }

    public void setCountryCode(String value) {
        sharedPreferencesEditor.putString(COUNTR_CODE, value).commit();
    }

    public boolean getNotificationOffered() {
        return sharedPreferences.getBoolean(NOTIFICATIONS_OFFERED, false);
    }

    public void setNotificationOffered(boolean value) {
        sharedPreferencesEditor.putBoolean(NOTIFICATIONS_OFFERED, value).commit();
    }

    public long getRemindRatingDate() {
        // 0L marks "no reminder date stored".
        return sharedPreferences.getLong(REMIND_RATING_DATE, 0L);
    }

    public void setRemindRatingDate(long value) {
        sharedPreferencesEditor.putLong(REMIND_RATING_DATE, value).commit();
    }

    public int getSessionCount() {
        return sharedPreferences.getInt(SESSION_COUNT, 0);
    }

    public void setSessionCount(int value) {
        sharedPreferencesEditor.putInt(SESSION_COUNT, value).commit();
    }

    public int getTimesShownSuggester() {
        return sharedPreferences.getInt(TIMES_SHOWN_SUGGESTER, 0);
    }

    public void setTimesShownSuggester(int value) {
        sharedPreferencesEditor.putInt(TIMES_SHOWN_SUGGESTER, value).commit();
    }

    public int getSessionCountSuggester() {
        // Defaults to 2 rather than 0, unlike the plain session count.
        return sharedPreferences.getInt(SESSION_COUNT_SUGGESTER, 2);
    }

    public void setSessionCountSuggester(int value) {
        sharedPreferencesEditor.putInt(SESSION_COUNT_SUGGESTER, value).commit();
    }

    public int getLocalContentVersion() {
        return sharedPreferences.getInt(LOCAL_CONTENT_VERSION, 0);
    }

    public void setLocalContentVersion(int value) {
        sharedPreferencesEditor.putInt(LOCAL_CONTENT_VERSION, value).commit();
    }

    public int getDatabaseVersion() {
        // The database version starts at 1 when unset, while the model version starts at 6.
        return sharedPreferences.getInt(DATABASE_VERSION, 1);
    }

    public void setDatabaseVersion(int value) {
        sharedPreferencesEditor.putInt(DATABASE_VERSION, value).commit();
    }

    public boolean getNotificationActivated() {
        return sharedPreferences.getBoolean(NOTIFICATION_ACTIVATED, false);
    }

    public void setNotificationActivated(boolean value) {
        sharedPreferencesEditor.putBoolean(NOTIFICATION_ACTIVATED, value).commit();
    }

    public String getGCMRegistrationId() {
        return sharedPreferences.getString(GCM_REGISTRATION_ID, "");
    }

    public void setGCMRegistrationId(String value) {
        sharedPreferencesEditor.putString(GCM_REGISTRATION_ID, value).commit();
    }

    public boolean getOfflineUser() {
        return sharedPreferences.getBoolean(OFLINE_USER, false);
    }

    public void setOfflineUser(Boolean value) {
        // The Boolean parameter is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        sharedPreferencesEditor.putBoolean(OFLINE_USER, value).commit();
    }

    public boolean getCleenupNeeded() {
        // Defaults to true, so cleanup reports as needed until setCleenupNeeded(false) is stored,
        // and again after clearAll.
        return sharedPreferences.getBoolean(CLEENUP_NEEDED, true);
    }

    public void setCleenupNeeded(boolean value) {
        sharedPreferencesEditor.putBoolean(CLEENUP_NEEDED, value).commit();
    }
}
