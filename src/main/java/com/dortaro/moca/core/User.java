/*
 * Binds a user id to a library context and to a BaseProfile loaded from the storage manager. If no
 * stored profile exists, or loading it throws, a new profile is created with default system
 * properties. Either way the timestamps are refreshed and persisted. Custom properties, email and
 * birth date go to the profile's custom set, while session data and the logged-in flag are system
 * properties. login and logout update those session properties and report to the EventTracker, and
 * save uploads the user through Cloud once a connection is available.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

public class User implements MOCAUser {

    /**
     * Kept in memory only; every new User starts logged out, whatever USER_LOGGED_IN says in the
     * stored profile.
     */
    private boolean _loggedIn = false;
    private final MOCA.LibContext _ctx;
    private final String _userId;
    private final StorageManager _storage;
    private final EventTracker _tracker;
    private final BaseProfile _profile;

    /**
     * Builds a new User object on every call; only the profile is reused, because it is loaded
     * from storage by user id.
     */
    public static User getOrCreateUser(String userId, MOCA.LibContext context) {
        return new User(userId, context);
    }

    /**
     * Fails fast when the id, context, storage manager or tracker is missing, before any profile
     * I/O takes place.
     */
    private User(String userId, MOCA.LibContext context) {
        if (userId == null) throw new IllegalArgumentException("UserId must not be null");
        if (context == null) throw new IllegalArgumentException("context must not be null");

        _ctx = context;
        _userId = userId;

        _storage = context.getStorageManager();
        if (_storage == null) {
            throw new IllegalArgumentException("Storage service must not be null");
        }

        _tracker = context.getTracker();
        if (_tracker == null) {
            throw new IllegalArgumentException("Event tracker must not be null");
        }

        _profile = getOrCreateUserProfile();
    }

    private BaseProfile getOrCreateUserProfile() {
        // A null result covers both a missing profile and a failed load; in both cases a new
        // profile is created.
        BaseProfile profile = loadUserProfile();
        if (profile == null) {
            profile = createUserProfile();
        }
        return profile;
    }

    private BaseProfile loadUserProfile() {
        BaseProfile profile = new BaseProfile(_storage, _userId);
        try {
            // A false result means no stored profile exists. An exception is treated the same way
            // below, so a profile that cannot be read is replaced by a new one.
            if (!profile.loadProperties()) {
                profile = null;
            } else {
                profile.loadCustomProperties();
                updateAutoProperties(profile);
            }
        } catch (Exception e) {
            MLog.e("Load user profile failed. Recovering...", e);
            profile = null;
        }
        return profile;
    }

    private BaseProfile createUserProfile() {
        BaseProfile profile = new BaseProfile(_storage, _userId);

        // Defaults for a new profile: SESSION starts at 0 so that the first login makes it 1,
        // BIRTHDAY records the creation time in milliseconds, and LAST_SESSION_T stays empty until
        // a login sets it.
        profile.setProperty(Dimension.TYPE, "user");
        profile.setProperty(Dimension.ENTITY_ID, _userId);
        profile.setProperty(Dimension.INSTANCE_ID, _ctx.getInstance().getId());
        profile.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        profile.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
        profile.setProperty(Dimension.SESSION, 0L);
        profile.setProperty(Dimension.LAST_SESSION_T, null);

        updateAutoProperties(profile);

        return profile;
    }

    private void updateAutoProperties(BaseProfile profile) {
        profile.setProperty(Dimension.TIMESTAMP, System.currentTimeMillis());
        profile.setProperty(Dimension.LOCAL_TIMESTAMP, SystemInfo.getLocalTimestampNow());

        // Runs on both the load path and the create path, so each User construction refreshes and
        // saves these timestamps.
        profile.persistAutoProperties();
    }

    @Override
    public String getId() {
        return _userId;
    }

    public long getSessionNumber() {
        return _profile.getLongProperty(Dimension.SESSION);
    }

    @Override
    public void setProperty(String key, Object value) {
        _profile.setCustomProperty(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return _profile.getCustomProperty(key);
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number) value).longValue() : null;
    }

    @Override
    public Integer getIntegerProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number) value).intValue() : null;
    }

    @Override
    public String getStringProperty(String key) {
        Object value = getProperty(key);
        return (value != null) ? value.toString() : null;
    }

    @Override
    public Float getFloatProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number) value).floatValue() : null;
    }

    @Override
    public Double getDoubleProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number) value).doubleValue() : null;
    }

    @Override
    public Boolean getBoolProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Boolean) ? ((Boolean) value) : null;
    }

    @Override
    public Object[] getArrayProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value.getClass().isArray()) ? (Object[]) value : null;
    }

    @Override
    public String[] getStringArrayProperty(String key) {
        Object value = getProperty(key);
        String[] strings = null;
        if (value != null) {
            if (value.getClass().isArray()) {
                value = (Object[])value;
                Object[] arr = (Object[])value;
                strings = Arrays.copyOf(arr, arr.length, String[].class);
            }
        }
        return strings;
    }

    @Override
    public Set<String> propertySet() {
        return _profile.customPropertySet();
    }

    @Override
    public boolean containsProperty(String key) {
        return _profile.containsProperty(key);
    }

    @Override
    public String getEmail() {
        // Email is stored as a custom property under the dimension's name, so it also appears in
        // propertySet and getProperty.
        Object email = _profile.getCustomProperty(Dimension.USER_EMAIL.getName());
        return email != null ? email.toString() : null;
    }

    @Override
    public Date getBirthDate() {
        Object birthDate = _profile.getCustomProperty(Dimension.USER_BIRTH_DATE.getName());
        Date date = null;
        // setBirthDate stores epoch milliseconds; any other stored type gives null.
        if (birthDate instanceof Long) {
            long bdUtc = (Long) birthDate;
            date = new Date(bdUtc);
        }
        return date;
    }

    @Override
    public boolean isLoggedIn() {
        return _loggedIn;
    }

    public void login() {
        if (!_loggedIn) {
            _loggedIn = true;

            long lastSessionT = System.currentTimeMillis();
            // The session counter is read from the profile and incremented, so a stored 4 becomes
            // 5 at this login.
            long sessionNumber = _profile.getLongProperty(Dimension.SESSION) + 1L;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
            _profile.setProperty(Dimension.USER_LOGGED_IN, true);
            _tracker.trackUserLogin(this);
        }
    }

    @Override
    public void logout() {
        if (_loggedIn) {
            long nowT = System.currentTimeMillis();
            // The duration is measured from the last login time; for example, a start of 1000 and
            // a current time of 61000 report 60000 ms. If no start time is stored, 0 ms is
            // reported.
            Long startSessionT = _profile.getLongProperty(Dimension.LAST_SESSION_T);
            Long sessionDurationMs = 0L;
            if (startSessionT != null) {
                sessionDurationMs = nowT - startSessionT;
            }
            _profile.setProperty(Dimension.USER_LOGGED_IN, false);
            _loggedIn = false;
            // The instance is logged out before the logout event is tracked.
            _ctx.getInstance().logout();
            _tracker.trackUserLogout(this, sessionDurationMs);
        }
    }

    @Override
    public void setEmail(String emailAddress) {
        _profile.setCustomProperty(Dimension.USER_EMAIL.getName(), emailAddress);
    }

    @Override
    public void setBirthDate(Date birthDate) {
        // Stored as epoch milliseconds so that getBirthDate can rebuild the Date.
        _profile.setCustomProperty(Dimension.USER_BIRTH_DATE.getName(), birthDate.getTime());
    }

    /**
     * Looks in system properties first and then in custom properties, so a custom property with
     * the same name as a system one is hidden here.
     */
    public Object getSymbolValue(String symbol) {
        Object value;
        if (symbol == null) {
            value = null;
        } else {
            value = _profile.getProperty(symbol);
            if (value == null) {
                value = _profile.getCustomProperty(symbol);
            }
        }
        return value;
    }

    public PropertyContainer serialize() {
        return _profile.serialize();
    }

    @Override
    public void save(MOCACallback<MOCAUser> callback) {
        // Without a connection the callback fails at once and no upload is attempted.
        if (!_ctx.hasInternetConnection()) {
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available"));
            return;
        }
        MLog.d("Saving user profile to cloud...");
        if (MLog.isDebugEnabled()) {
            MLog.d(_profile.toString());
        }
        Cloud cloud = Cloud.get();
        cloud.uploadUser(this, callback);
    }
}
