/*
 * Converts between a property container and packed bytes. Packing encodes the container's value
 * map, and unpacking reads a map back with its keys turned into strings. The unpacked values stay
 * as raw msgpack Values inside a new container.
 */
package com.dortaro.moca.cloud;

import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.utils.PropertyCodec;

import org.msgpack.type.Value;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Packs a property container into a msgpack map record and back.
 */
public class Record {

    public static byte[] packObjectRecord(PropertyContainer pc) throws IOException {
        return PropertyCodec.pack(pc.asValueMap());
    }

    public static PropertyContainer unpackObjectRecord(byte[] data) throws IOException {
        Map<String, Value> props = new HashMap<String, Value>();
        // The data must hold a map at its top level, and each key must be a raw (string) value.
        for (Map.Entry<Value, Value> e : PropertyCodec.unpack(data).asMapValue().entrySet()) {
            props.put(e.getKey().asRawValue().getString(), e.getValue());
        }
        return new PropertyContainer(props);
    }
}
