/*
 * Builds analytics events as a property container stamped with identity, time, app and instance
 * data. Callers then add verb, category, item, values and custom properties through chained
 * setters, and serialize() hands out an ImmutablePropertyContainer wrapper. The type-based
 * constructors need MOCA.shared().getInstance() to be non-null, while the container-based factory
 * skips all stamping and wraps an existing container as it is.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.utils.SystemInfo;
import com.dortaro.moca.utils.UUIDs;

import java.util.Map;

public class Event {

    private PropertyContainer _props;

    public static Event create(String eventType, Map<Dimension,Object> properties) {
        return new Event(eventType, properties);
    }

    public static Event create(String eventType) {
        return new Event(eventType);
    }

    protected static Event create(PropertyContainer props) {
        return new Event(props);
    }

    protected Event(String eventType) {
        if (eventType == null) {
            throw new IllegalArgumentException("Event type must not be null");
        }
        // The instance check runs before any property is set, so no event is built without
        // instance, session and birthday values.
        MOCAInstance ii = MOCA.shared().getInstance();
        if (ii == null) {
            throw new IllegalStateException("Instance is not available");
        }
        _props = new PropertyContainer();
        String eventId = UUIDs.newUUIDAsStringBase64();
        _props.setProperty(Dimension.EVENT_ID, eventId);
        _props.setProperty(Dimension.TYPE, eventType);
        _props.setProperty(Dimension.TIMESTAMP, System.currentTimeMillis());
        _props.setProperty(Dimension.LOCAL_TIMESTAMP, SystemInfo.getLocalTimestampNow());
        _props.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        _props.setProperty(Dimension.APP_VERSION, SystemInfo.getAppVersion());
        _props.setProperty(Dimension.INSTANCE_ID, ii.getId());
        _props.setProperty(Dimension.SESSION, ii.getSessionNumber());
        _props.setProperty(Dimension.BIRTHDAY, ii.getBirthDay().getTime());

        MOCAUser u = ii.getUser();
        // With no current user, USER_ID is set to null rather than left out.
        _props.setProperty(Dimension.USER_ID, (u != null ? u.getId() : null));
        _props.setProperty(Dimension.AD_ID, ii.getAdId());
    }

    protected Event(String eventType, Map<Dimension,Object> properties) {
        // Caller-supplied properties are applied after the stamped defaults, so a map entry for
        // TIMESTAMP or TYPE replaces the stamped value.
        this(eventType);
        if (properties != null) {
            setAll(properties);
        }
    }

    protected Event(PropertyContainer props) {
        _props = props;
    }

    protected Object get(Dimension d) {
        return _props.getProperty(d);
    }

    protected String getString(Dimension d) {
        return _props.getStringProperty(d.getName());
    }

    protected void setAll(Map<Dimension,Object> properties) {
        for (Map.Entry<Dimension,Object> e: properties.entrySet()) {
            _props.setProperty(e.getKey(), e.getValue());
        }
    }

    public String getId() {
        return _props.getStringProperty(Dimension.EVENT_ID);
    }

    public Long getTimestamp() {
        // Returns 0 when no timestamp is stored, as for an event wrapped from a container that
        // lacks one.
        return _props.getLongProperty(Dimension.TIMESTAMP, 0L);
    }

    public Event setVerb(String verb) {
        _props.setProperty(Dimension.VERB, verb);
        return this;
    }

    public Event setCategory(String category) {
        _props.setProperty(Dimension.CATEGORY, category);
        return this;
    }

    public Event setItem(String item) {
        _props.setProperty(Dimension.ITEM, item);
        return this;
    }

    public Event setValue(Number value) {
        _props.setProperty(Dimension.VALUE, value);
        return this;
    }

    public Event setValue2(Number value) {
        _props.setProperty(Dimension.VALUE_2, value);
        return this;
    }

    public Event setCustomProperties(Map<String,Object> attrs) {
        // A null map fails at entrySet(); each entry goes through setCustomProperty and gets the
        // same prefix.
        for (Map.Entry<String,Object> e: attrs.entrySet()) {
            setCustomProperty(e.getKey(), e.getValue());
        }
        return this;
    }

    public Event setCustomProperty(String key, Object value) {
        // The "c:" prefix keeps custom keys apart from Dimension names, none of which contain a
        // colon; setCustomProperty("color", "red") stores "c:color".
        String customKey = "c:" + key;
        _props.setProperty(customKey, value);
        return this;
    }

    public PropertyContainer serialize() {
        // Each call returns a new wrapper around the current properties.
        return new ImmutablePropertyContainer(_props);
    }

}
