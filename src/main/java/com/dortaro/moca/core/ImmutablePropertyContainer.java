/*
 * Wraps a container so that reads work but every setter and putAll throws
 * UnsupportedOperationException. Whatever the PropertyContainer constructor copies or shares
 * decides whether later changes to the source show through.
 */
package com.dortaro.moca.core;

/**
 * A read-only view on the properties of another container.
 */
public class ImmutablePropertyContainer extends PropertyContainer {

    public ImmutablePropertyContainer(PropertyContainer p) {
        super(p);
    }

    @Override
    public void setProperty(String key, Object value) {
        throw new UnsupportedOperationException("Immutable property container");
    }

    @Override
    public void setProperty(Dimension dim, Object value) {
        throw new UnsupportedOperationException("Immutable property container");
    }

    @Override
    public void putAll(PropertyContainer pc) {
        throw new UnsupportedOperationException("Immutable property container");
    }
}
