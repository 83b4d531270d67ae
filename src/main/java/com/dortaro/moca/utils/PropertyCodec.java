/*
 * Maps plain Java values to msgpack Value trees and back, and builds byte and base64 text forms on
 * top of that; decodeObject reverses encodeObject. Decoding does not restore the original Java
 * classes, so a round trip can change a value's type while keeping its content.
 */
package com.dortaro.moca.utils;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts property values to and from msgpack values, and to text for the local database.
 * Integers come back as Long, decimals as Double, arrays as Object[] and maps as Map.
 */
public class PropertyCodec {

    /**
     * One shared MessagePack instance serves every pack and unpack.
     */
    private static final MessagePack MSGPACK = new MessagePack();

    public static Value objectToValue(Object o) {
        if (o == null) {
            // A null property maps to nil and decodes back to null.
            return ValueFactory.createNilValue();
        } else if (o instanceof Value) {
            return (Value) o;
        } else if (o instanceof String) {
            return ValueFactory.createRawValue((String) o);
        } else if (o instanceof Boolean) {
            return ValueFactory.createBooleanValue((Boolean) o);
        } else if (o instanceof Float || o instanceof Double) {
            return ValueFactory.createFloatValue(((Number) o).doubleValue());
        } else if (o instanceof Number) {
            // Integer, Short, Byte and other Number types all become a single integer kind.
            return ValueFactory.createIntegerValue(((Number) o).longValue());
        } else if (o instanceof Date) {
            // Dates are stored as epoch milliseconds and come back as a Long, not a Date.
            return ValueFactory.createIntegerValue(((Date) o).getTime());
        } else if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;
            Value[] kvs = new Value[map.size() * 2];
            int i = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys become strings, so a key of 1 decodes as "1".
                kvs[i++] = ValueFactory.createRawValue(String.valueOf(e.getKey()));
                kvs[i++] = objectToValue(e.getValue());
            }
            return ValueFactory.createMapValue(kvs);
        } else if (o instanceof Object[] || o instanceof Collection) {
            // Lists and sets become arrays; a List holding "a" and 2 decodes as the Object[] {"a",
            // 2L}.
            Object[] arr = o instanceof Collection ? ((Collection<?>) o).toArray() : (Object[]) o;
            Value[] values = new Value[arr.length];
            for (int i = 0; i < arr.length; i++) {
                values[i] = objectToValue(arr[i]);
            }
            return ValueFactory.createArrayValue(values);
        }
        // Anything else, such as a Character or a custom object, is rejected.
        throw new IllegalArgumentException("Unsupported property type " + o.getClass().getName());
    }

    public static Object valueToObject(Value v) {
        if (v == null || v.isNilValue()) {
            return null;
        } else if (v.isBooleanValue()) {
            return v.asBooleanValue().getBoolean();
        } else if (v.isIntegerValue()) {
            return v.asIntegerValue().getLong();
        } else if (v.isFloatValue()) {
            return v.asFloatValue().getDouble();
        } else if (v.isRawValue()) {
            return v.asRawValue().getString();
        } else if (v.isArrayValue()) {
            Value[] values = v.asArrayValue().getElementArray();
            Object[] arr = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                arr[i] = valueToObject(values[i]);
            }
            return arr;
        } else {
            // Any value not matched above is read as a map, with string keys and insertion order
            // kept.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<Value, Value> e : v.asMapValue().entrySet()) {
                map.put(e.getKey().asRawValue().getString(), valueToObject(e.getValue()));
            }
            return map;
        }
    }

    public static byte[] pack(Object o) throws IOException {
        return MSGPACK.write(objectToValue(o));
    }

    public static Value unpack(byte[] data) throws IOException {
        return MSGPACK.read(data);
    }

    public static String encodeObject(Object o) throws IOException {
        // NO_WRAP keeps the text on a single line.
        return Strings.toBase64(pack(o));
    }

    public static Object decodeObject(String text) throws IOException {
        // Null text decodes to null; text that is not valid base64 or msgpack fails instead.
        return text == null ? null : valueToObject(unpack(Strings.fromBase64(text)));
    }
}
