package com.quadedor.network;

import android.content.Context;

import com.quadedor.Quadedor;
import com.quadedor.R;
import com.quadedor.manager.SharedPreferencesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the addresses of the app backend. The base address is the string resource
 * app_backend_url (ending in '/'); the content host, whose first label is the app id, is
 * app_content_host unless the previewer set a dynamic host. The Wi-Fi portal's addresses start
 * with app_wifi_portal_url.
 */
public class URLManager {

    /**
     * Created on the first call. The builders keep no state, so the single instance only groups
     * the instance methods.
     */
    private static URLManager instance;

    public static URLManager getInstance() {
        if (instance == null) {
            instance = new URLManager();
        }
        return instance;
    }

    /**
     * Read on every call, so each address follows the current resource configuration.
     */
    private static String getBaseUrl() {
        return Quadedor.getAppContext().getString(R.string.app_backend_url);
    }

    private static String getPortalUrl() {
        return Quadedor.getAppContext().getString(R.string.app_wifi_portal_url);
    }

    public static String getContentHost() {
        String dynamicHost = SharedPreferencesManager.getInstance().getDynamicHost();
        // Any stored dynamic host that is not null wins over app_content_host.
        if (dynamicHost != null) {
            return dynamicHost;
        }
        return Quadedor.getAppContext().getString(R.string.app_content_host);
    }

    public static String getProfileImage(String imageId) {
        return getBaseUrl() + "profile/images/" + imageId;
    }

    /**
     * Form encoding, so a space becomes '+'. UTF-8 is always supported by Java, so the catch only
     * satisfies the checked exception. A null value throws.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /* Content */

    public String getUserAdd() {
        return getBaseUrl() + "user/add";
    }

    /** The caller appends the package seed and the local version, e.g. "sp_xhdpi/3". */
    public String getCheckVersion() {
        return getBaseUrl() + "version/";
    }

    public String getContent(String urlSeed, int localVersion) {
        // Seed "sp_xhdpi" and version 3 give base + "version/sp_xhdpi/3". The seed is not encoded.
        return getCheckVersion() + urlSeed + "/" + localVersion;
    }

    /** An empty date asks for the whole content. */
    public String getContentDiference(String lastUpdateDate) {
        // A null date throws in encode. An empty one gives "content/difference?date=".
        return getBaseUrl() + "content/difference?date=" + encode(lastUpdateDate);
    }

    public String getEvents() {
        return getBaseUrl() + "events";
    }

    public String getTutorial() {
        return getBaseUrl() + "tutorial";
    }

    public String getSSIDs() {
        return getBaseUrl() + "ssids";
    }

    /** Other city-guide apps, for the suggester. */
    public String getApps() {
        return getBaseUrl() + "apps";
    }

    public String getTermsOfUse() {
        return getBaseUrl() + "terms";
    }

    /**
     * Parameters follow the map's iteration order. An empty map gives base + "actions" with no
     * '?'. {"q": "a b"} gives "actions?q=a+b".
     */
    public String getActionSendAll(Map<String, String> params) {
        StringBuilder url = new StringBuilder(getBaseUrl()).append("actions");
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    /* Images: by size ("640x360") or whole */

    public String getImage2(String size, String imageName) {
        // Neither size nor name is encoded, so both must already be URL-safe.
        return getBaseUrl() + "images/" + size + "/" + imageName;
    }

    /** The gallery thumbnail size for the screen density of the context. */
    public String getImage(Context context, String imageName) {
        float density = context.getResources().getDisplayMetrics().density;
        // Density 1.0 gives "420x234", 1.5 gives "561x313", and 2.0 or higher gives "625x349".
        String size = density < 1.5f ? "420x234" : density < 2.0f ? "561x313" : "625x349";
        return getImage2(size, imageName);
    }

    public String getImage(String imageName) {
        return getImage2("full", imageName);
    }

    /** The whole 360 panorama. */
    public String getPointImage(String imageName) {
        return getImage2("full", imageName);
    }

    /* Other services */

    public String getCheckConnection() {
        // Built on the portal address, not the backend base.
        return getPortalUrl() + "generate_204";
    }

    public String getReservation(String bookingId) {
        return getBaseUrl() + "reservations/" + bookingId;
    }

    /** The device's GCM registration for the backend's pushes. */
    public String getPushToken() {
        return getBaseUrl() + "push/token";
    }

    public String getFavorite() {
        return getBaseUrl() + "favorites";
    }

    public String getMerakiConnection() {
        return getPortalUrl() + "meraki/connection";
    }

    public String getMerakiReistration() {
        return getPortalUrl() + "meraki/registration";
    }

    public String getVillasMedicalLocation() {
        return getBaseUrl() + "villasmedical/location";
    }

    /** Federation profile services: "messages", "login", "validate", "session", "correction", "info", "image". */
    public String getProfile(String service) {
        return getBaseUrl() + "profile/" + service;
    }
}
