/*
 * Stores properties as a map from name to msgpack Value: setters encode Java objects with
 * PropertyCodec.objectToValue and getters decode them with valueToObject. The Dimension overloads
 * use dim.getName() as the key, so they read and write the same entries as the String overloads.
 * The typed getters decode first and then check the runtime type, returning null (or a given
 * default) when the value is absent or of another type. The copy constructor and the map
 * constructor keep the given map object instead of copying it. asValueMap and propertySet return
 * live views of that map.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCAPropertyContainer;
import com.dortaro.moca.utils.PropertyCodec;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.msgpack.type.Value;

/**
 * Provides a direct access to properties.
 */
public class PropertyContainer implements MOCAPropertyContainer, Serializable {

    /**
     * Backing map; it may be the same object held by another container or by the caller that
     * passed it in, so writes through either side are seen by both.
     */
    private Map<String,Value> _properties;

    public PropertyContainer() {
        _properties = new HashMap<>();
    }

    public PropertyContainer(int capacity) {
        // The capacity only sizes the HashMap at the start; it does not limit how many properties
        // can be added.
        _properties = new HashMap<>(capacity);
    }

    protected PropertyContainer(PropertyContainer p) {
        // Shares the other container's map, so later setProperty calls on either container change
        // both.
        _properties = p._properties;
    }

    public PropertyContainer(Map<String, Value> properties) {
        _properties = properties;
    }

    /**
     * Each value goes through setProperty, so every entry is encoded to a Value; the map is
     * pre-sized to the number of entries.
     */
    public static PropertyContainer fromObjectMap(Map<String,Object> properties) {
        PropertyContainer pc = new PropertyContainer(properties.size());
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            pc.setProperty(e.getKey(), e.getValue());
        }
        return pc;
    }

    @Override
    public void setProperty(String key, Object value) {
        Value v = PropertyCodec.objectToValue(value);
        _properties.put(key, v);
    }

    public void setProperty(Dimension dim, Object value) {
        Value v = PropertyCodec.objectToValue(value);
        _properties.put(dim.getName(), v);
    }

    @Override
    public Object getProperty(String key) {
        // An absent key passes a null Value to the codec, and its result is returned unchanged.
        Value v = _properties.get(key);
        return PropertyCodec.valueToObject(v);
    }

    public Object getProperty(Dimension d) {
        return getProperty(d.getName());
    }

    @Override
    public Set<String> propertySet() {
        return _properties.keySet();
    }

    @Override
    public boolean containsProperty(String key) {
        return _properties.containsKey(key);
    }

    public boolean containsProperty(Dimension dim) {
        return _properties.containsKey(dim.getName());
    }

    public int size() {
        return _properties.size();
    }

    /**
     * Return a long property or the default value if there is no property value or the value is not a long.
     *
     * @param dim the given property.
     * @param defaultValue the value to return if there is no such property found or the value type is not long.
     * @return the property value or default one.
     */
    public long getLongProperty(Dimension dim, long defaultValue) {
        // Integer values are widened and Long values are used as they are; any other decoded type
        // keeps the default. For example, a stored Integer 7 gives 7L, while a stored String "7"
        // gives defaultValue.
        Object value = getProperty(dim.getName());
        if (value != null) {
            if (value instanceof Long) {
                defaultValue = (Long)value;
            } else if (value instanceof Integer) {
                defaultValue = Long.valueOf((Integer)value);
            }
        }
        return defaultValue;
    }

    public Long getLongProperty(Dimension dim) {
        Object value = getProperty(dim.getName());
        // Same Long/Integer rule as the overload above, but an absent value or another type yields
        // null instead of a default.
        value = value == null ? null :
                (value instanceof Long ? (Long)value :
                        (value instanceof Integer ? Long.valueOf((Integer) value) : null));
        return (Long)value;
    }

    public String getStringProperty(Dimension dim) {
        return getStringProperty(dim.getName());
    }

    /**
     * A Long is read as epoch milliseconds (0L gives the epoch instant), and a Date is returned as
     * it is; anything else returns the date argument.
     */
    public Date getDateProperty(Dimension dim, Date date) {
        Object value = getProperty(dim.getName());
        if (value != null) {
            if (value instanceof Long) {
                date = new Date((Long)value);
            } else if (value instanceof Date) {
                date = (Date)value;
            }
        }
        return date;
    }

    public void putAll(PropertyContainer pc) {
        // Entries from pc replace entries with the same key; the Value objects themselves are
        // shared, not re-encoded.
        _properties.putAll(pc._properties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (String key : _properties.keySet()) {
            // Prints each raw msgpack Value, not the decoded Java object.
            sb.append(key + " = " + _properties.get(key) + "\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyContainer)) return false;
        PropertyContainer that = (PropertyContainer) o;
        // Two containers are equal when their maps hold equal key/Value pairs, or when both maps
        // are null.
        return !(_properties != null ? !_properties.equals(that._properties) : that._properties != null);
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        // Accepts any Number and narrows it with longValue, so a Double 3.9 becomes 3L.
        return (value != null && value instanceof Number) ? ((Number) value).longValue() : null;
    }

    @Override
    public Integer getIntegerProperty(String key) {
        Object value = getProperty(key);
        // intValue follows Java narrowing, so a Long 4294967297 becomes 1.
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

    public Double getDoubleProperty(Dimension dim) {
        return getDoubleProperty(dim.getName());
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
                // Copies the elements into a new String[]; each element must be a String or null,
                // because Arrays.copyOf throws ArrayStoreException for any other element type.
                strings = Arrays.copyOf(arr, arr.length, String[].class);
            }
        }
        return strings;
    }

    @Override
    public int hashCode() {
        // A null map hashes to 0, which matches equals treating two null maps as equal.
        return _properties != null ? _properties.hashCode() : 0;
    }

    public Map<String,Value> asValueMap() {
        // Returns the live map, so changes made by the caller change this container.
        return _properties;
    }
}
