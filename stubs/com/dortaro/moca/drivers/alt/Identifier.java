// Stand-in for the BLE beacon library's Identifier (repackaged under com.dortaro.moca.drivers.alt):
// one beacon identifier, a UUID or a 16-bit number, printed in its text form.
package com.dortaro.moca.drivers.alt;

import java.util.UUID;

public class Identifier {

    private final String mValue;

    private Identifier(String value) {
        mValue = value;
    }

    /** A UUID string; throws IllegalArgumentException when it is not one. */
    public static Identifier parse(String uuid) {
        // Only UUIDs parse here. The library also parses decimal and hex values.
        return new Identifier(UUID.fromString(uuid).toString());
    }

    public static Identifier fromInt(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Identifier out of range: " + value);
        }
        return new Identifier(Integer.toString(value));
    }

    @Override
    public String toString() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && mValue.equals(((Identifier) o).mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }
}
