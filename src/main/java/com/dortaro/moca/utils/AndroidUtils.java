/*
 * Static getters and setters over the app's default shared preferences, fetched anew on each call;
 * every write finishes with apply.
 */
package com.dortaro.moca.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default shared preferences.
 */
public class AndroidUtils {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static long getSharedLongPreference(Context ctx, String key, long defValue) {
        // If the key holds a value of another type, getLong throws ClassCastException instead of
        // returning the default.
        return prefs(ctx).getLong(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putSharedLongPreference(Context ctx, String key, Long value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read that follows sees the new value.
        editor.apply();
    }

    public static boolean getSharedPreference(Context ctx, String key, boolean defValue) {
        return prefs(ctx).getBoolean(key, defValue);
    }

    public static void putSharedPreference(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static void putSharedPreference(Context ctx, String key, String value) {
        // A null string removes the key, as Editor.putString documents.
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static String getSharedStringPreference(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }
}
