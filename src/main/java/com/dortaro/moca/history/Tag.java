/*
 * Represents a named numeric weight with creation and modification timestamps, exposed through
 * MOCATag. inc and incBy add to the weight and stamp modifiedAt. updateValue interprets a text
 * command: a leading "+" adds, a leading "-" subtracts, and "=" or a leading digit replaces the
 * weight. serialize and the PropertyContainer constructor mirror the same four keys.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.core.PropertyContainer;

public class Tag implements MOCATag {
    private String _name;
    private long _modifiedAt;
    private long _createdAt;
    private double _weight;

    /**
     * Name is null and weight and timestamps are zero until set; TagCollection fills in name and
     * createdAt.
     */
    public Tag() { }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public double getValue() {
        return _weight;
    }

    public void inc() {
        _weight += 1.0;
        _modifiedAt = System.currentTimeMillis();
    }

    public void incBy(long value) {
        _weight += (double) value;
        _modifiedAt = System.currentTimeMillis();
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setCreatedAt(long createdAt) {
        this._createdAt = createdAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this._modifiedAt = modifiedAt;
    }

    @Override
    public long getCreatedAt() {
        return _createdAt;
    }

    @Override
    public long getModifiedAt() {
        return _modifiedAt;
    }

    /**
     * Unlike inc and incBy, this leaves _modifiedAt unchanged. Starting from weight 5, " +2.5 "
     * yields 7.5, "-1" yields 4, and "3" or "=3" yields 3. Null, empty or unparsable text such as
     * "abc", and text starting with any other character, return false and leave the weight as it
     * was.
     */
    public boolean updateValue(String valueStr) {
        boolean updated = false;
        if (valueStr == null)
            return false;
        final String val = valueStr.trim();
        if (val.startsWith("+")) {
            final Double v = scanDouble(val.substring(1));
            if (v != null) {
                updated = true;
                _weight += v;
            }
        } else if (val.startsWith("-")) {
            final Double v = scanDouble(val.substring(1));
            if (v != null) {
                updated = true;
                _weight -= v;
            }
        } else if (val.startsWith("=") || (!val.isEmpty() && Character.isDigit((val.charAt(0))))) {
            // "=" is a prefix to strip; a leading digit belongs to the number
            final Double v = scanDouble(val.startsWith("=") ? val.substring(1) : val);
            if (v != null) {
                updated = true;
                _weight = v;
            }
        }
        return updated;
    }

    /**
     * Yields null instead of throwing for text Double.parseDouble rejects, which lets updateValue
     * treat null as no change.
     */
    private static Double scanDouble(final String val) {
        Double result = null;
        try {
            result = Double.parseDouble(val.trim());
        } catch (Exception ignore) { }
        return result;
    }

    /***
     * Saves this object's state to property container for later serialization
     */
    public PropertyContainer serialize() {
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("name", _name);
        pc.setProperty("modifiedAt", _modifiedAt);
        pc.setProperty("createdAt", _createdAt);
        pc.setProperty("weight", _weight);
        return pc;
    }

    /**
     * Reads the keys written by serialize, using a double getter for the weight because it is
     * stored as a double.
     */
    public Tag(PropertyContainer pc) {
        this._name = pc.getStringProperty("name");
        this._modifiedAt = pc.getLongProperty("modifiedAt");
        this._createdAt = pc.getLongProperty("createdAt");
        this._weight = pc.getDoubleProperty("weight");
    }

    @Override
    public String toString() {
        return "Tag{ name='" + _name +
                "', modifiedAt=" + _modifiedAt +
                ", createdAt=" + _createdAt +
                ", weight=" + _weight + "}";
    }
}
