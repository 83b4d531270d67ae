/*
 * Base64 helpers that use Android's codec without line breaks, a null-or-empty check, and a
 * printer of two spaces per indent level.
 */
package com.dortaro.moca.utils;

import android.util.Base64;

import java.io.PrintStream;

/**
 * String helpers.
 */
public class Strings {

    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] fromBase64(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static void indent(PrintStream ps, int indent) {
        for (int i = 0; i < indent; i++) {
            // An indent of 3 prints six spaces; zero or a negative value prints nothing.
            ps.print("  ");
        }
    }
}
