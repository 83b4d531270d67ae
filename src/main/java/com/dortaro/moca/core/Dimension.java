/*
 * Enumerates the keys for properties in containers, pairing each constant with the string name it
 * is stored under and a data-type tag ("string", "long", "double", "int", "bool" or "object").
 * Profiles and events store values under getName(), so the string, not the constant, identifies a
 * property; BaseProfile.getPropertiesForKeys looks values up by name and keys its result by
 * constant.
 */
package com.dortaro.moca.core;

/**
 * MOCA Properties container keys.
 */
public enum Dimension {

    /**
     * EVENT_ID and ENTITY_ID share the name "_id", so lookups by name, such as
     * BaseProfile.getProperty(Dimension), cannot tell them apart.
     */
    EVENT_ID("_id", "string"),
    ENTITY_ID("_id", "string"),
    TYPE("type", "string"),
    /**
     * Event stamps TIMESTAMP from System.currentTimeMillis() and LOCAL_TIMESTAMP from
     * SystemInfo.getLocalTimestampNow().
     */
    TIMESTAMP("t", "long"),
    LOCAL_TIMESTAMP("lt", "long"),
    APP_KEY("appKey", "string"),
    APP_VERSION("appVersion", "string"),
    /**
     * BaseProfile.loadProperties accepts a stored auto profile only if it contains this key.
     */
    INSTANCE_ID("instance", "string"),
    BIRTHDAY("birthDay", "long"),
    SESSION("session", "long"),
    SESSION_LENGTH("sessionLen", "long"),
    USER_ID("user", "string"),
    DEVICE_ID("deviceId", "string"),
    COUNTRY("country", "string"),
    LANG("lang", "string"),
    CARRIER("carrier", "string"),
    OS("os", "string"),
    OS_VERSION("osVersion", "string"),
    DEVICE_TYPE("deviceType", "string"),
    DEVICE_MODEL("deviceModel", "string"),
    DEVICE_NAME("deviceName", "string"),
    LOCATION_STATUS("locationStatus", "string"),
    PUSH_STATUS("pushStatus", "string"),
    MOCA_VERSION("mocaVersion", "string"),
    CAMPAIGN("campaign", "string"),
    SOURCE("source", "string"),
    VERB("verb", "string"),
    CATEGORY("category", "string"),
    ITEM("item", "string"),
    VALUE("value", "double"),
    VALUE_2("value2", "double"),
    SCREEN_WIDTH("screenWidth", "int"),
    SCREEN_HEIGHT("screenHeight", "int"),
    SCREEN_SCALE("screenScale", "double"),
    APP_STATE("appState", "string"),
    /**
     * Dotted names such as "push.token" are plain strings to this enum; nothing here splits them
     * on the dot.
     */
    PUSH_TOKEN("push.token", "string"),
    PUSH_BADGE("push.badge", "int"),
    PUSH_ENABLED("push.enabled", "bool"),
    PUSH_QUIET_TIME("push.quietTime", "string"),
    PUSH_ALIAS("push.alias", "string"),
    PUSH_PROVIDER("push.provider", "string"),
    PUSH_ORIGIN("push.origin", "string"),
    PUSH_DISPLAYED("push.displayed", "long"),
    PUSH_RECEIVED("push.received", "long"),
    PUSH_OPENED("push.opened", "long"),
    LAST_PUSH_T("push.lastT", "long"),
    EXPERIENCE("experience", "string"),
    PLACE("place", "string"),
    ZONE("zone", "string"),
    BEACON("beacon", "string"),
    PROXIMITY("proximity", "string"),
    LAST_ACTION_T("action.lastT", "long"),
    LAST_SESSION_T("session.lastT", "long"),
    GEO_T("geo.timestamp", "long"),
    GEO_LATITUDE("geo.lat", "double"),
    GEO_LONGITUDE("geo.lon", "double"),
    GEO_ALTITUDE("geo.alt", "double"),
    GEO_ACCURACY("geo.accuracy", "double"),
    GEO_SPEED("geo.speed", "double"),
    GEO_HASH("geo.hash", "string"),
    GEO_ISO_COUNTRY("geo.country", "string"),
    GEO_REGION("geo.region", "string"),
    GEO_COUNTY("geo.county", "string"),
    GEO_POSTAL_CODE("geo.postalCode", "string"),
    GEO_CITY("geo.city", "string"),
    GEO_CITY_AREA("geo.cityArea", "string"),
    GEO_STREET_ADDRESS("geo.street", "string"),
    APP_NAME("appName", "string"),
    APP_BUNDLE_ID("app.bundleId", "string"),
    APP_VENDOR_ID("app.vendorId", "string"),
    LOCAL_TIME_ZONE("ltz", "string"),
    CARRIER_COUNTRY("carrier.country", "string"),
    NEWTORK_NAME("network.name", "string"),
    NETWORK_COUNTRY("network.country", "string"),
    WIFI_NAME("wifi.name", "string"),
    CONNECTIVITY("connectivity", "string"),
    SUM_SESSION_LENGTHS("sumSessionLengths", "long"),
    TAGS("tags", "object"),
    BEACONS("beacons", "object"),
    PLACES("places", "object"),
    TOP_LOCATIONS("visits", "object"),
    BEACONS_VISIT("push.visits", "long"),
    BEACONS_PASSERSBY("bh.passersby", "long"),
    BEACONS_ACTIONS_SENT("bh.actionsSent", "long"),
    /**
     * BaseProfile.serialize stores the whole custom property set as one value map under this key,
     * hence the "object" type.
     */
    CUSTOM("custom", "object"),
    USER_EMAIL("user.email", "string"),
    USER_BIRTH_DATE("user.birthDay", "long"),
    USER_LOGGED_IN("user.logged", "bool"),

    VISIT_DWELL_TIME("visit.dwellTime", "long"),

    AD_ID("adid","string"),
    AD_TRACKING_ENABLED("ad.track", "bool"),

    DISPLAYED("displayed", "int"),

    TAG_NAME("tag", "string"),
    TAG_VALUE("tag_value", "double"),
    TAG_DELTA("tag_delta", "double");

    /**
     * Key string used for storage and lookups; it may repeat across constants, as "_id" does.
     */
    private final String _name;
    private final String _datatype;

    public String getName() {
        return _name;
    }

    /**
     * Returns the type tag given at declaration, one of the six strings used in the list above.
     */
    public String getDataType() {
        return _datatype;
    }

    private Dimension(String name, String datatype) {
        this._name = name;
        this._datatype = datatype;
    }

}
