/*
 * Models one installed copy of the library: an install ID, an optional logged-in user, and a
 * Profile, loaded from the context's storage manager, that holds properties, tags and session
 * counters. Most reads and writes pass straight to the Profile. Tag changes and session boundaries
 * are also reported to the event tracker, with value deltas for tags. Saving checks connectivity
 * and then hands the whole instance to the cloud uploader. getSymbolValue resolves prefixed names
 * across the user, tags and properties.
 */
package com.dortaro.moca.core;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.AppIdentity;
import com.dortaro.moca.utils.MLog;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Instance implements MOCAInstance {

    private final String _iid;
    private User _user;
    private MOCA.LibContext _ctx;
    /**
     * Holds the persisted state; nearly every accessor in this class reads or writes through it.
     */
    private Profile _profile;
    private StorageManager _storage;
    private EventTracker _tracker;

    /**
     * Builds a new Instance object on each call, whose ID comes from AppIdentity for the
     * application; the profile behind it is loaded or created in storage under that ID.
     */
    public static final Instance getOrCreateInstance(MOCA.LibContext context) {
        String iid = AppIdentity.getOrCreateInstanceID(context.getApplication());
        return new Instance(iid, context);
    }

    /**
     * Throws IllegalArgumentException for a null ID, context, storage manager or tracker; the
     * profile lookup runs only after storage and tracker are known to be present.
     */
    private Instance(String iid, MOCA.LibContext context) {
        if (iid == null) {
            throw new IllegalArgumentException("InstanceID must not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        _iid = iid;
        _ctx = context;
        _storage = context.getStorageManager();
        if (_storage == null) {
            throw new IllegalArgumentException("Storage service must not be null");
        }
        _tracker = context.getTracker();
        if (_tracker == null) {
            throw new IllegalArgumentException("Event tracker must not be null");
        }
        _profile = Profile.getOrCreateInstanceProfile(iid, context.getStorageManager());
    }

    @Override
    public String getId() {
        return _iid;
    }

    @Override
    public MOCAUser getUser() {
        // A user object kept after it reports being logged out is hidden from callers here.
        return (_user != null && _user.isLoggedIn()) ? _user : null;
    }

    @Override
    public long getSessionNumber() {
        return _profile.getSessionNumber();
    }

    @Override
    public String getAdId() {
        return _profile.getAdId();
    }

    @Override
    public Date getBirthDay() {
        return _profile.getBirthDay();
    }

    /**
     * Blank or whitespace-only IDs are rejected. Any current user is logged out first, so this
     * instance holds one active user at a time, and the new ID is written to the profile as
     * USER_ID.
     */
    @Override
    public MOCAUser login(String userId) {
        if (userId == null || userId.trim().length() == 0) {
            throw new IllegalArgumentException("UserId must not be null or empty");
        }
        if (_user != null) {
            _user.logout();
        }
        _user = User.getOrCreateUser(userId, _ctx);
        _user.login();
        _profile.setProperty(Dimension.USER_ID, userId);
        return _user;
    }

    /**
     * Clears the reference and USER_ID without calling logout on the user object itself.
     */
    protected void logout() {
        _user = null;
        _profile.setProperty(Dimension.USER_ID, null);
    }

    @Override
    public Set<MOCATag> getTags() {
        return _profile.getTags();
    }

    @Override
    public void addTag(String tagName) {
        _profile.addTag(tagName);
    }

    @Override
    public void removeTag(String tagName) {
        // The tracker gets a negative delta equal to the removed value, with a new value of 0 and
        // no action; e.g. removing a tag worth 3.0 tracks -3.0. A tag that was not present tracks
        // nothing.
        MOCATag tag = _profile.removeTag(tagName);
        if (tag != null) {
            double delta = -tag.getValue();
            _tracker.trackTag(tagName, null, 0, delta);
        }
    }

    /**
     * Add interest to instance profile.
     *
     * @param tagName is tag name to add
     * @param tagValue is tag value to add
     * @param action What brings to add tag.
     */
    public void addTag(String tagName, String tagValue, MOCAAction action) {
        // The value is read before and after adding so the tracker receives the change: 2.0 rising
        // to 5.0 tracks a delta of 3.0, while a brand-new tag tracks its whole value as the delta.
        Double currValue = getTagValue(tagName);
        _profile.addTag(tagName, tagValue);
        Double newValue = getTagValue(tagName);
        double delta = newValue;
        if (currValue != null) {
            delta = newValue - currValue;
        }
        _tracker.trackTag(tagName, action, newValue, delta);
    }

    @Override
    public void addTag(String tagName, String value) {
        addTag(tagName, value, null);
    }

    @Override
    public boolean containsTag(String tagName) {
        return _profile.containsTag(tagName);
    }

    @Override
    public Double getTagValue(String tagName) {
        return _profile.getTagValue(tagName);
    }

    public Map<Dimension,Object> getPropertiesForKeys(Dimension... dim) {
        return _profile.getPropertiesForKeys(dim);
    }

    public Location getLastLocation() {
        return _profile.getLastLocation();
    }

    public void setLastLocation(Location loc) {
        _profile.setLastLocation(loc);
    }

    /**
     * A stored session number of 0 marks the first session: it is set to 1, BIRTHDAY is recorded
     * and the first-session event is tracked. Later calls increment the number and update
     * LAST_SESSION_T, so a stored 4 becomes 5.
     */
    public void beginSession() {
        long lastSessionT = System.currentTimeMillis();
        long sessionNumber = _profile.getSessionNumber();
        if(sessionNumber == 0) {
            // first session
            sessionNumber = 1;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            _profile.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
            _tracker.trackStartFirstSession();
        } else {
            ++sessionNumber;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
        }
        MLog.d("Session number %d", sessionNumber);
    }

    public void endSessionWithLength(long sessionLenSec) {
        // Keeps a running total alongside the latest length; e.g. a stored 120 plus 30 stores 150
        // and a SESSION_LENGTH of 30.
        long sumSessionLengths = _profile.getLongProperty(Dimension.SUM_SESSION_LENGTHS);
        sumSessionLengths += sessionLenSec;
        _profile.setProperty(Dimension.SUM_SESSION_LENGTHS, sumSessionLengths);
        _profile.setProperty(Dimension.SESSION_LENGTH, sessionLenSec);
        _tracker.trackEndSession();
    }

    public int addPushDisplayed() {
        // The counter defaults to 0, so the first call stores and returns 1; the stored long is
        // narrowed to int on return.
        long count = _profile.getLongProperty(Dimension.PUSH_DISPLAYED, 0) + 1;
        _profile.setLongProperty(Dimension.PUSH_DISPLAYED, count);
        return (int)count;
    }

    @Override
    public void save(final MOCACallback<MOCAInstance> callback) {

        // To save instance we need Internet Connection
        if (!_ctx.hasInternetConnection()) {
            // Without a connection the callback fails at once, and neither beforeSave nor the
            // upload runs. The callback must be non-null on both paths.
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available"));
            return;
        }

        beforeSave();
        MLog.d("Saving profile to cloud...");
        // Serialising the profile for the log happens only when debug logging is on.
        if (MLog.isDebugEnabled()) {
            MLog.d(_profile.toString());
        }

        Cloud cloud = Cloud.get();
        cloud.uploadInstance(this, callback);
    }

    // Hook run before upload; currently does nothing.
    void beforeSave() {
    }

    public boolean setPushToken(String token) {
        return _profile.setPushToken(token);
    }

    public PropertyContainer serialize() {
        return _profile.serialize();
    }

    @Override
    public void setProperty(String key, Object value) {
        _profile.setCustomProperty(key, value);
    }

    @Override
    public Object getProperty(String key) {
        // Built-in profile properties win over custom ones with the same key; the custom store is
        // consulted only when the built-in value is null.
        Object value = _profile.getProperty(key);
        if (value == null) {
            value = _profile.getCustomProperty(key);
        }
        return value;
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        // All typed getters follow this pattern: null when absent or of the wrong type, and
        // numeric ones accept any Number, so a stored Double 2.7 yields Long 2 because longValue
        // truncates.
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
        // Any non-null value is returned through toString, so a stored number comes back as text.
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
        return (value != null && value instanceof Boolean) ? ((Boolean)value).booleanValue() : null;
    }

    @Override
    public Object[] getArrayProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value.getClass().isArray()) ? (Object[]) value : null;
    }

    @Override
    public String[] getStringArrayProperty(String key) {
        Object value = getProperty(key);
        String[] ss = null;
        if (value != null && value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            // Copying into a String[] requires every element to be a String; otherwise
            // Arrays.copyOf throws ArrayStoreException.
            ss = Arrays.copyOf(arr, arr.length, String[].class);
        }
        return ss;
    }

    public Object getProperty(Dimension dim) {
        // Looks up only the built-in property under the dimension's name; custom properties are
        // not consulted.
        return _profile.getProperty(dim.getName());
    }

    @Override
    public Set<String> propertySet() {
        Set<String> keys = _profile.propertySet();
        // Custom keys are merged into the set returned for built-in keys, so a key present in both
        // stores appears once.
        keys.addAll(_profile.customPropertySet());
        return keys;
    }

    @Override
    public boolean containsProperty(String key) {
        return _profile.containsCustomProperty(key) || _profile.containsProperty(key);
    }

    /**
     * Upload this instance data to cloud. Errors are reported to log and ignored.
     */
    public void uploadAsync() {
        // Wraps save with a callback that only logs the outcome; a failure is not retried.
        save(new MOCACallback<MOCAInstance>() {
            @Override
            public void success(MOCAInstance mocaInstance) {
                MLog.i("Profile saved");
                MLog.d("Instance IID is %s", _iid);
            }

            @Override
            public void failure(MOCAException e) {
                MLog.e("Save instance failed with error %s", e.getMessage());
            }
        });
    }

    public Object getSymbolValue(String symbol) {
        Object value = null;
        if (symbol != null) {

            String prefix = "user.";
            // Resolution order: "user.x" asks the user for x, which needs only a user object, not
            // a logged-in one; "tags" gives all tag names; "tags.x" gives the value of tag x;
            // anything else is a built-in property, then a custom one. E.g. "tags.sports" returns
            // getTagValue("sports").
            if (symbol.startsWith(prefix)) {
                if (_user != null) {
                    String subSymbol = symbol.substring(prefix.length());
                    value = _user.getSymbolValue(subSymbol);
                }
            } else {
                if (symbol.equals("tags")) {
                    value = _profile.getTagNames();
                } else {
                    prefix = "tags.";
                    if (symbol.startsWith(prefix)) {
                        String subSymbol = symbol.substring(prefix.length());
                        value = _profile.getTagValue(subSymbol);
                    } else {
                        value = _profile.getProperty(symbol);
                        // if value is null, try custom props
                        if (value == null) {
                            value = _profile.getCustomProperty(symbol);
                        }
                    }
                }
            }
        }
        return value;
    }

    public boolean containsSymbol(String symbol) {
        // A symbol whose value resolves to null counts as absent, the same as an unknown symbol.
        return getSymbolValue(symbol) != null;
    }

    public Profile getProfile() {
        return _profile;
    }

    /**
     * Evaluates the segments known to the proximity manager against this instance.
     *
     * @return names of matching segments, or null if there is no proximity manager
     */
    @Override
    public List<String> getSegments() {
        List<String> result = new LinkedList<String>();
        // If evaluation throws part-way, the error is logged and the segments matched so far are
        // returned; a failure before the loop leaves an empty list.
        try {
            ProximityManager pm = _ctx.getProximityManager();
            if (pm == null) {
                result = null;
            } else {
                Evaluator evaluator = new Evaluator();
                for (Segment seg : pm.getSegments()) {
                    if (seg.evaluate(evaluator)) {
                        result.add(seg.getName());
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("Evaluate segments failed. Assume no segments and continue.", e);
        }
        return result;
    }
}
