/*
 * Named properties that can be set with any object and read back either untyped or through getters
 * for each value type, including string and generic arrays. The key set and a containment test
 * list what is stored.
 */
package com.dortaro.moca;

import java.util.Set;

/**
 * Typed access to named properties.
 */
public interface MOCAPropertyContainer {

    void setProperty(String key, Object value);

    Object getProperty(String key);

    Set<String> propertySet();

    boolean containsProperty(String key);

    Long getLongProperty(String key);

    Integer getIntegerProperty(String key);

    String getStringProperty(String key);

    Float getFloatProperty(String key);

    Double getDoubleProperty(String key);

    Boolean getBoolProperty(String key);

    Object[] getArrayProperty(String key);

    String[] getStringArrayProperty(String key);
}
