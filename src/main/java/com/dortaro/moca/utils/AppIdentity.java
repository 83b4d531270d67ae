/*
 * Returns a random UUID created on first call and kept in its own private preferences file, so
 * later calls and restarts get the same value.
 */
package com.dortaro.moca.utils;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The identifier of this app installation, made once and kept in private preferences.
 */
public class AppIdentity {

    private static final String PREFS = "com.dortaro.moca.identity";
    private static final String KEY_INSTANCE_ID = "instanceId";

    /**
     * Synchronized so that two threads cannot both find no id and store different ones.
     */
    public static synchronized String getOrCreateInstanceID(Application app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String iid = prefs.getString(KEY_INSTANCE_ID, null);
        if (iid == null) {
            iid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString(KEY_INSTANCE_ID, iid).commit();
        }
        return iid;
    }
}
