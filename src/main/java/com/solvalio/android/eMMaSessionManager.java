/*
 * Tracks app sessions by counting started and stopped activities: the first start stores the
 * session's start date in the "keMMaFilesName" preferences, and when the count reaches zero the
 * elapsed time is folded into a stored average and session count. Each session's duration is also
 * kept in a JSON object keyed by its start-date string, so ending a session whose start date is
 * already there replaces its earlier duration instead of adding a session. All state sits in one
 * singleton plus those preferences, and callers pair startActivity with stopActivity for each
 * activity.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class eMMaSessionManager {

    private static final String kNumSessionsKey = "kNumSessions_1";
    private static final String kAverageSessionTimeKey = "kAverageSessionTime_1";
    private static final String kInitialDateKey = "kInitialDate_1";
    private static final String kStoreSessionsKey = "StoreSessions_1";

    // Above this stored average, the average and session count are reset
    private static final int RESET_AVERAGE_MAX_VALUE = 1000000;

    /**
     * Created eagerly; count lives only in memory and restarts at zero in a new process while the
     * stored values persist.
     */
    private static eMMaSessionManager ourInstance = new eMMaSessionManager();
    /**
     * Second precision only: milliseconds are dropped when the start date is stored, and sessions
     * started in the same second share one key in the stored sessions.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    public static eMMaSessionManager getInstance() {
        return ourInstance;
    }

    // Count for tracking activities and decide when session is start or end
    private int count = 0;

    private eMMaSessionManager() {
    }

    public void saveInitialDate(Activity context, Date initialDate) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(kInitialDateKey, dateToString(initialDate));
        editor.commit();
    }

    /**
     * Falls back to the current time when no date is stored or it fails to parse, which makes the
     * computed session length close to zero.
     */
    public Date loadInitialDate(Activity context) {
        Date date = new Date();
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName",Context.MODE_PRIVATE);

        if (sp.getString(kInitialDateKey, null) != null) {
            try {
                date = stringToDate(sp.getString(kInitialDateKey, null));
            } catch (ParseException e) {
                eMMaBaseSDK.Log("Error parsing initial date");
            }
        }

        return date;
    }

    private String loadInitialDateString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName",Context.MODE_PRIVATE);
        return sp.getString(kInitialDateKey, "");
    }


    public Date stringToDate(String date) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.parse(date);

    }

    public String dateToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(date);
    }

    /**
     * Counts a started activity and stores the session start date when the first one starts
     */
    public void startActivity(Activity context) {
        // The count may have gone negative; start again from zero
        if(count<0) {
            count = 0;
        }
        count++;
        if (count == 1) {
            saveInitialDate(context, new Date());
        }

        eMMaBaseSDK.Log("Start Activity " + count);
    }

    /**
     * This method do all operations to calculate session time and average when new activity is stoped
     */
    public void stopActivity(Activity context) {
        // A stop without a matching start drives the count negative; any value at or below zero
        // still ends the session, and the next startActivity lifts it back to one and stores a new
        // start date.
        count--;

        eMMaBaseSDK.Log("Stop Activity " + count);

        if (count <= 0) {
            calculateSessionTime(context);
        }
    }

    private void calculateSessionTime(Activity context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long initSessionTime = loadInitialDate(context).getTime();
        long endSessionTime = new Date().getTime();

        long currentSessionTime = endSessionTime - initSessionTime;
        float averageTime = sp.getFloat(kAverageSessionTimeKey, 0);
        int numSessions = sp.getInt(kNumSessionsKey, 0);

        if (averageTime > RESET_AVERAGE_MAX_VALUE) {
            numSessions = 0;
            averageTime = 0;
        }
        JSONObject sessions = getSessionsStored(context);

        long lastSessionTime = sessions.optLong(loadInitialDateString(context), 0);
        float totalSessionsTime = 0;
        // New session example: 2 sessions averaging 10000 ms plus a 4000 ms session give 24000
        // over 3, average 8000. Replacing example: 3 sessions averaging 20000 ms, stored entry
        // 5000, current 8000 give 60000 - 5000 + 8000 = 63000, average 21000, count still 3.
        if (lastSessionTime == 0 || numSessions == 0) {
            totalSessionsTime = numSessions * averageTime + currentSessionTime;
            numSessions++;

        } else {
            totalSessionsTime = numSessions * averageTime - lastSessionTime + currentSessionTime;
        }

        eMMaBaseSDK.Log("Num total sessions: " + numSessions);

        // numSessions is non-zero in either branch, so the division is defined.
        editor.putFloat(kAverageSessionTimeKey, (totalSessionsTime / numSessions));
        editor.putInt(kNumSessionsKey, numSessions);
        try {
            sessions.put(loadInitialDateString(context), currentSessionTime);
            editor.putString(kStoreSessionsKey, sessions.toString());
        } catch (JSONException e) {
            eMMaBaseSDK.Log("Error saving end session time");
        }

        editor.commit();
        eMMaBaseSDK.trackEvent(context, "emma_end_session");
    }

    public Double getUserSessionTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName",Context.MODE_PRIVATE);
        float time = sp.getFloat(kAverageSessionTimeKey, 0);
        return new Double(time);
    }


    /**
     * Unreadable stored JSON yields an empty object, discarding the history so the next ended
     * session is counted as new.
     */
    private JSONObject getSessionsStored(Activity context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName",Context.MODE_PRIVATE);

        JSONObject sessions;
        if (sp.getString(kStoreSessionsKey, null) == null) {
            sessions = new JSONObject();

        } else {
            try {
                sessions = new JSONObject(sp.getString(kStoreSessionsKey, ""));
            } catch (JSONException e) {
                sessions = new JSONObject();
            }
        }

        return sessions;
    }


}
