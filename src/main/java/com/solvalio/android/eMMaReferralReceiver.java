/*
 * Receives the install-referrer broadcast, parses its query-style referrer into campaign
 * parameters and keeps them in private shared preferences. Later the static getters read those
 * values back. Two flags, enable_eat and notfound_eat, record whether a referrer may still be
 * reported. getReferrerId uses them to return a campaign once, a "-1" marker, or null.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

public class eMMaReferralReceiver extends BroadcastReceiver
{
    /**
     * The only referrer keys ever stored or read back; other keys in the referrer are ignored.
     */
    private final static String[] EXPECTED_PARAMETERS = new String[] {
        "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // Bad extras from another sender throw here, and the broadcast is then ignored.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Forces the extras to be unparcelled so malformed data fails here
                extras.containsKey(null);
            }
        } catch(Exception ex) {   
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
            String referrer = intent.getStringExtra("referrer");
            // A missing or empty referrer still enables tracking, without storing any parameters.
            if(referrer != null && referrer.length() != 0){
                eMMaBaseSDK.Log("Referrer: " + referrer);

                try {
                    // Decodes once, so "utm_medium%3Demma%26utm_campaign%3Dx" becomes
                    // "utm_medium=emma&utm_campaign=x" before it is split.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    eMMaBaseSDK.Log("Referrer unsupported encoding exception.");
                    return;
                } catch (UnsupportedCharsetException e) {
                    // Unlike the other failures, this one logs and goes on with the undecoded
                    // referrer.
                    eMMaBaseSDK.Log("Referrer unsupported charset exception.");
                } catch (IllegalArgumentException e) {
                    eMMaBaseSDK.Log("Referrer malformed encoding.");
                    return;
                }

                String[] referralParameters = referrer.split("&");
                for(String s : referralParameters){
                    // "a=b=c" stores a -> b and drops the rest; a bare "a" throws on sv[1], is
                    // logged, and is skipped.
                    String[] sv = s.split("=");
                    try{
                        params.put(sv[0], sv[1]);
                    }catch (Exception e) {
                        eMMaBaseSDK.Log("Referrer unsupported format.");
                    }
                }

                storeReferralParams(context, params);
                
            }else{
                enableAdTracker(context, true);
            }
            
        }
    }
    
    /**
     * Only expected keys present in params are written; others keep their earlier stored values.
     * Storing also re-enables tracking.
     */
    static void storeReferralParams(Context c, Map<String, String> params){
        SharedPreferences prefs = c.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : EXPECTED_PARAMETERS) {
            String value = params.get(key);

            if (value != null) {
                editor.putString(key, value);
            }
        }

        editor.putBoolean("enable_eat", true);
        editor.putBoolean("notfound_eat", false);
        // commit writes synchronously, so the reads below see the new values.
        editor.commit();

        String medium = prefs.getString("utm_medium", null);
        String campaignValue = prefs.getString("utm_campaign", null);

        if (medium != null && campaignValue != null) {
            eMMaBaseSDK.Log("Referrer ID:" + campaignValue + " from Medium:" + medium);
        }
    }

    static Map<String, String> retrieveReferralParams(Context c){
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences prefs = c.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        for (String key : EXPECTED_PARAMETERS) {
            String value = prefs.getString(key, null);
            if (value != null) {
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * Passing false only sets notfound_eat and leaves enable_eat as it was.
     */
    static void enableAdTracker(Context context, boolean enable) {
        SharedPreferences prefs = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if(enable)
        {
            editor.putBoolean("enable_eat", true);
            editor.putBoolean("notfound_eat", false);
        } else {
            editor.putBoolean("notfound_eat", true);
        }

        editor.commit();
    }

    /**
     * If notfound_eat is set, returns null. If tracking is on and the medium is "emma", returns
     * the campaign once and sets notfound_eat, so later calls return null. If tracking is on with
     * any other medium, returns "-1" on every call. Otherwise it looks for this receiver in the
     * app's manifest: if found it enables tracking and returns "-1", and if not found or on error
     * it sets notfound_eat and returns null.
     */
    static String getReferrerId(Context context)
    {
        String campaign = null;

        SharedPreferences prefs = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);

        if (prefs.getBoolean("notfound_eat", false)) {
            return campaign;
        }

        String medium = prefs.getString("utm_medium", null);

        if (prefs.getBoolean("enable_eat", false) && "emma".equals(medium)) {
            campaign = prefs.getString("utm_campaign", null);
            enableAdTracker(context, false);
        } else if(prefs.getBoolean("enable_eat", false)) {
            campaign = "-1";
        } else {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);

                if (pi.receivers != null) {
                    for(ActivityInfo ai : pi.receivers) {
                        // Compares against this class's full name, so a receiver registered under
                        // another name is not found.
                        if ("com.solvalio.android.eMMaReferralReceiver".equals(ai.name)) {
                            enableAdTracker(context, true);
                            return "-1";
                        }
                    }
                }
            } catch (Exception e) {
                eMMaBaseSDK.Log(e.getMessage());
            }

            enableAdTracker(context, false);
        }

        return campaign;
    }

    /**
     * Null when no term was ever stored.
     */
    static String getReferrerTerm(Context context) {
        String term = null;

        SharedPreferences prefs = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        term = prefs.getString("utm_term", null);

        return term;
    }

    static String getReferrerContent(Context context) {
        String content = null;

        SharedPreferences prefs = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        content = prefs.getString("utm_content", null);

        return content;
    }
}
