// Stand-in for play-services-iid's InstanceID: tokens a sender (authorized entity) may push to,
// registered on first request and kept in the app's preferences until deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.stand-in";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token for the sender and scope; a new registration when there is none. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                // The token is 24 random bytes made here, unlike the real InstanceID, which gets
                // it from Google's registration service.
                byte[] raw = new byte[24];
                new SecureRandom().nextBytes(raw);
                token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        mPrefs.edit().remove(authorizedEntity + "|" + scope).commit();
    }

    /** The sender a token was issued for, or null. */
    public String senderOf(String token) {
        for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
            if (e.getValue().equals(token)) {
                return e.getKey().substring(0, e.getKey().indexOf('|'));
            }
        }
        return null;
    }
}
