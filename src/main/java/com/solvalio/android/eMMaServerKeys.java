/*
 * Maps each ServerKey constant to the string the SDK uses for it, covering request field names,
 * operation names and event names, and keeps a list of reserved names. The constructor first
 * replaces the shared reserved list and then fills this instance's map through initServerKeys, so
 * getKeyValue works as soon as an instance exists. setKey can later overwrite any mapping, and
 * isReservedKey checks a name against the shared list, which addReservedKeys extends.
 */
package com.solvalio.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class eMMaServerKeys {


    /**
     * Static, so every instance reads and extends the same list; each constructor call replaces it
     * with the defaults, dropping names added earlier through addReservedKeys.
     */
    private static ArrayList<String> reservedStrings = new ArrayList<String>();

    /**
     * buckets of all keys
     */
    private HashMap<ServerKey, String> serverKeysBucket = new HashMap<ServerKey, String>();

    /**
     * Key definitions
     */
    public enum ServerKey {
        /**
         * Every constant gets a string in initServerKeys; a constant added here without a matching
         * setKey call there makes getKeyValue throw ServerKeyNotFound for it.
         */
        START_SESSION,
        UDID,
        DEVICE_ID,
        DEVICE,
        EVENT_NAME,
        TIMESTAMP,
        LATITUDE,
        LONGITUDE,
        CUSTOMER_ID,
        CITY,
        COUNTRY,
        STATE,
        GEOLOCATION,
        TRACKEVENT,
        EMAIL,
        MAIL,
        FIRSTLOGIN,
        USERID,
        LOGIN,
        EXTRAS,
        NEWREGISTER,
        REGISTER,
        PUSHID,
        ADDPURCHASE,
        ORDER_ID,
        ESTADO,
        UPDATEPURCHASE,
        WEBVIEW_LABEL,
        CHECKWEBVIEW,
        CUSTOMBUTTONWEBVIEW,
        VIEWLAYOUT,
        WEBVIEWPARAMS,
        CHECKTABBAR,
        TABHOST,
        FORFRAGMENT,
        TABSPEC,
        ONBACK,
        TOPBAR,
        CHECKADBALL,
        ADBALL_LABEL,
        BANNER_LABEL,
        CHECKBANNER,
        CUSTOMBUTTONBANNER,
        TOPMARGINY,
        BOTTOMMARGINY,
        TOKEN,
        GCMENABLED,
        APP_VERSION,
        OS_VERSION,
        SDKBUILD,
        CARRIER,
        CONNECTION,
        REFERER_ID,
        UTM_TERM,
        UTM_CONTENT,
        RETRIEVE_USER_INFO,
        NEWUSER,
        NEWUSER_INFO,
        TIMEZONE,
        SESSION_TIME,
        UPDATEUSER,
        LASTPUSHNOTIFICATION,
        SETVIEWED,
        GCMPROJECTID,
        OS,
        DELETETOKEN,
        SDKUSERID,
        CHECKCOUPONS,
        COUPON_ID,
        REDEEMCOUPON,
        CANCELCOUNT,
        CANCELCOUPON,
        GETCOUPON,
        LOGTAG,
        GETCOUPONVALIDREDEEMS,
        CHECKTEXTBANNER,
        STRIP_LABEL,
        CAMPAIGN_ID,
        COMMUNICATION_ID
    }

    public eMMaServerKeys() {
        // Matching in isReservedKey is exact and case-sensitive, which is why spellings such as
        // userid, userID, userId and user_id are each listed.
        reservedStrings = new ArrayList<String>(Arrays.asList("gcmenabled", "operation",
                "apiUser", "apiKey", "androidid", "email", "customerid", "token",
                "device", "app_version", "os_version", "mktc", "udid", "fastdove_id", "login",
                "id", "created_at", "updated_at", "registred_at", "first_login", "last_login",
                "user_extras_id", "cupon", "price", "order_id", "orderid", "json", "estado",
                "userid", "userID", "userId", "user_id", "product_name", "product_id", "quantity", "rated", "os"));
        // Without this call the map stays empty and every getKeyValue call throws
        // ServerKeyNotFound.
        initServerKeys();
    }

    /**
     * Every constant is listed here, so calling this again restores the default string for each
     * one and undoes any setKey overrides made on this instance since.
     */
    public void initServerKeys() {
        setKey(ServerKey.UDID, "udid");
        setKey(ServerKey.DEVICE, "device");
        setKey(ServerKey.EVENT_NAME, "eventName");
        setKey(ServerKey.LATITUDE, "latitude");
        setKey(ServerKey.LONGITUDE, "longitude");
        setKey(ServerKey.CUSTOMER_ID, "customerid");
        setKey(ServerKey.TRACKEVENT, "trackevent");
        setKey(ServerKey.EMAIL, "email");
        setKey(ServerKey.FIRSTLOGIN, "firstlogin");
        setKey(ServerKey.MAIL, "mail");
        setKey(ServerKey.USERID, "userId");
        setKey(ServerKey.LOGIN, "login");
        setKey(ServerKey.EXTRAS, "extras");
        setKey(ServerKey.NEWREGISTER, "newregister");
        setKey(ServerKey.REGISTER, "register");
        setKey(ServerKey.PUSHID, "pushId");
        setKey(ServerKey.ADDPURCHASE, "addpurchase");
        setKey(ServerKey.ORDER_ID, "orderid");
        setKey(ServerKey.ESTADO, "estado");
        setKey(ServerKey.UPDATEPURCHASE, "updatepurchase");
        setKey(ServerKey.CHECKWEBVIEW, "checkwebview");
        setKey(ServerKey.CUSTOMBUTTONWEBVIEW, "customButtonWebView");
        setKey(ServerKey.VIEWLAYOUT, "viewLayout");
        setKey(ServerKey.WEBVIEWPARAMS, "webviewParams");
        setKey(ServerKey.CHECKTABBAR, "checktabbar");
        setKey(ServerKey.TABHOST, "tabHost");
        setKey(ServerKey.FORFRAGMENT, "forFragment");
        setKey(ServerKey.TABSPEC, "tabSpec");
        setKey(ServerKey.ONBACK, "onBack");
        setKey(ServerKey.TOPBAR, "topBar");
        setKey(ServerKey.CHECKADBALL, "checkadball");
        setKey(ServerKey.CHECKBANNER, "checkbanner");
        setKey(ServerKey.CUSTOMBUTTONBANNER, "customButtonBanner");
        setKey(ServerKey.TOPMARGINY, "topMarginY");
        setKey(ServerKey.BOTTOMMARGINY, "bottomMarginY");
        setKey(ServerKey.TOKEN, "token");
        setKey(ServerKey.GCMENABLED, "gcmenabled");
        setKey(ServerKey.APP_VERSION, "app_version");
        setKey(ServerKey.OS_VERSION, "os_version");
        setKey(ServerKey.NEWUSER, "newuser");
        setKey(ServerKey.NEWUSER_INFO, "newUser");
        setKey(ServerKey.UPDATEUSER, "updateuser");
        setKey(ServerKey.LASTPUSHNOTIFICATION, "getlastpushnotification");
        // PUSHID already received this value above; the later put replaces the entry with the same
        // string, so the map is unchanged.
        setKey(ServerKey.PUSHID, "pushId");
        setKey(ServerKey.SETVIEWED, "setviewed");
        setKey(ServerKey.GCMPROJECTID, "getgcmprojectid");
        setKey(ServerKey.OS, "os");
        setKey(ServerKey.DELETETOKEN, "deletetoken");
        setKey(ServerKey.CHECKCOUPONS, "checkcoupons");
        setKey(ServerKey.REDEEMCOUPON, "redeemcoupon");
        setKey(ServerKey.CANCELCOUPON, "cancelcoupon");
        setKey(ServerKey.GETCOUPON, "getcoupon");
        setKey(ServerKey.GETCOUPONVALIDREDEEMS, "getcouponvalidredeems");
        setKey(ServerKey.CHECKTEXTBANNER, "checktextbanner");
        setKey(ServerKey.START_SESSION, "emma_start_session");
        setKey(ServerKey.DEVICE_ID, "emma_device_id");
        setKey(ServerKey.TIMESTAMP, "emma_timestamp");
        setKey(ServerKey.CITY, "emma_city");
        setKey(ServerKey.COUNTRY, "emma_country");
        setKey(ServerKey.STATE, "emma_state");
        setKey(ServerKey.GEOLOCATION, "emma_geolocation");
        setKey(ServerKey.WEBVIEW_LABEL, "emma_webview_label");
        setKey(ServerKey.ADBALL_LABEL, "emma_adball_label");
        setKey(ServerKey.BANNER_LABEL, "emma_banner_label");
        setKey(ServerKey.SDKBUILD, "emma_build");
        setKey(ServerKey.CARRIER, "emma_carrier");
        setKey(ServerKey.CONNECTION, "emma_connection");
        setKey(ServerKey.REFERER_ID, "emma_referrer_id");
        setKey(ServerKey.UTM_TERM, "emma_utm_term");
        setKey(ServerKey.UTM_CONTENT, "emma_utm_content");
        setKey(ServerKey.RETRIEVE_USER_INFO, "emma_retrieve");
        setKey(ServerKey.TIMEZONE, "emma_timezone");
        setKey(ServerKey.SESSION_TIME, "emma_session_time");
        setKey(ServerKey.SDKUSERID, "ideMMaUser");
        setKey(ServerKey.COUPON_ID, "emma_coupon_id");
        setKey(ServerKey.CANCELCOUNT, "emma_cancel_count");
        setKey(ServerKey.LOGTAG, "eMMa");
        setKey(ServerKey.STRIP_LABEL, "emma_strip_label");
        setKey(ServerKey.COMMUNICATION_ID, "emma_communication_id");
        setKey(ServerKey.CAMPAIGN_ID, "emma_campaign_id");
    }

    /**
     * Appends to the shared static list, so the new names count as reserved for every instance
     * until the next constructor call resets the list; duplicates are kept but do not change
     * isReservedKey's result.
     */
    public void addReservedKeys(List<String> newReservedKeys) {
        eMMaServerKeys.reservedStrings.addAll(newReservedKeys);
    }

    /**
     * Scans the list in order with equals, so matching is case-sensitive ("Email" is not reserved
     * though "email" is) and a null key throws NullPointerException on the first comparison.
     */
    public boolean isReservedKey(String key) {
        for (String reserved : eMMaServerKeys.reservedStrings) {
            if (key.equals(reserved)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites any earlier value for the key; a null value is still stored as a mapping, so
     * getKeyValue then returns null rather than throwing.
     */
    public void setKey(ServerKey key, String value) {
        serverKeysBucket.put(key, value);
    }

    /**
     * containsKey separates an absent key from one mapped to null, so the exception means setKey
     * was never called for that constant on this instance.
     */
    public String getKeyValue(ServerKey key) throws ServerKeyNotFound {
        if (serverKeysBucket == null) {
            throw new ServerKeyNotFound();
        } else if (!serverKeysBucket.containsKey(key)) {
            throw new ServerKeyNotFound();
        } else {
            return serverKeysBucket.get(key);
        }
    }

    /**
     * Thrown when attempted to get a key that doesn't exists
     */
    public class ServerKeyNotFound extends Exception {
    }

}
