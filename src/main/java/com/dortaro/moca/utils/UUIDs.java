/*
 * Encodes the 128 bits of a random UUID in URL-safe base64.
 */
package com.dortaro.moca.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Compact random identifiers.
 */
public class UUIDs {

    /**
     * A random UUID as 22 URL-safe base64 characters.
     */
    public static String newUUIDAsStringBase64() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        // Sixteen bytes need 22 characters; NO_PADDING drops the trailing "==", and URL_SAFE uses
        // '-' and '_' in place of '+' and '/'.
        return Base64.encodeToString(bb.array(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
