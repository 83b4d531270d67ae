/*
 * Holds display limits shared by the campaigns that reference the group: a cap on total displays
 * and a minimum wait between displays. fromJson reads the id and limits, then loads the counter
 * and last display time persisted in shared preferences under keys built from the id.
 * evaluateWithTime tests those values against the limits, and afterFired advances and persists
 * them.
 */
package com.dortaro.moca.proximity;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.AndroidUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign group can be shared among campaign and provide a way to group campaign's limitations.
 */
public class CampaignGroup {

    private static final String MOCA_CAMPAIGN_GROUP_ID_KEY = "groupId";
    private static final String MOCA_CAMPAIGN_GROUP_CONFIG_KEY = "config";
    private static final String MOCA_CAMPAIGN_GROUP_DISPLAY_CAP_KEY = "displayCap";
    private static final String MOCA_CAMPAIGN_GROUP_DISPLAY_WAIT_MS_KEY = "displayWaitMs";
    /**
     * Format patterns in which the id replaces %s, giving keys with a single slash such as
     * MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER/g1.
     */
    private static final String MOCA_CAMPAIGN_GROUP_LAST_DISPLAYED_AT_KEY =
            "MOCA_CAMPAIGN_GROUP_LAST_DISPLAYED_AT/%s";
    private static final String MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER_KEY =
            "MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER/%s";

    private Integer _displayCap;
    private long _displayCounter;
    private Long _displayWaitTimeMs;
    private long _lastDisplayedAt;
    private String _id;

    public Long getDisplayWaitTimeMs() {
        return _displayWaitTimeMs;
    }

    public void setDisplayWaitTimeMs(Long displayWaitTimeMs) {
        this._displayWaitTimeMs = displayWaitTimeMs;
    }

    public Integer getDisplayCap() {
        return _displayCap;
    }

    public void setDisplayCap(Integer displayCap) {
        this._displayCap = displayCap;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    /**
     * The resolver is not used here; groupId and config are required and throw JSONException when
     * missing.
     */
    public static CampaignGroup fromJson(JSONObject json, Resolver resolver) throws JSONException {
        CampaignGroup group = new CampaignGroup();
        String groupId = json.getString(MOCA_CAMPAIGN_GROUP_ID_KEY);
        group.setId(groupId);
        // Config.
        JSONObject cfgObj = json.getJSONObject(MOCA_CAMPAIGN_GROUP_CONFIG_KEY);
        // Display cap.
        int displayCap = cfgObj.optInt(MOCA_CAMPAIGN_GROUP_DISPLAY_CAP_KEY, -1);
        // Zero counts as a real cap: with displayCap 0 the check 0 < 0 fails, so the group never
        // allows a display. Only a negative or missing value means no cap.
        if (displayCap < 0) {
            // Means that there is no displayCap
        } else {
            group.setDisplayCap(displayCap);
        }
        // Wait time between fires.
        long waitTimeMs = cfgObj.optLong(MOCA_CAMPAIGN_GROUP_DISPLAY_WAIT_MS_KEY, -1);
        // A zero, negative or missing wait leaves the group with no minimum wait.
        if (waitTimeMs > 0) {
            group.setDisplayWaitTimeMs(Long.valueOf(waitTimeMs));
        }
        // Load last displayed counter and time from SharedPreferences.
        group.loadLastDisplayed();
        return group;
    }

    private String getLastDisplayedAtKey() {
        return String.format(MOCA_CAMPAIGN_GROUP_LAST_DISPLAYED_AT_KEY, _id);
    }

    private String getDisplayCounterKey() {
        return String.format(MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER_KEY, _id);
    }

    /**
     * Called after setId so the keys contain the id; stored values of 0 leave the fields at their
     * default of 0.
     */
    private void loadLastDisplayed() {
        Context ctx = MOCA.getApplication();
        String lastDisplayedAtKey = getLastDisplayedAtKey();
        long lastDisplayedAt = AndroidUtils.getSharedLongPreference(ctx,
                lastDisplayedAtKey, 0);
        if (lastDisplayedAt > 0) {
            _lastDisplayedAt = lastDisplayedAt;
        }
        long count = AndroidUtils.getSharedLongPreference(ctx,
                getDisplayCounterKey(), 0);
        if (count > 0) {
            _displayCounter = count;
        }
    }

    public boolean evaluateWithTime(Date when) {
        boolean result = false;
        // With cap 5 and counter 5, 5 < 5 fails and the group refuses. With a wait of 30000 ms and
        // the last display at t, a call at t + 29999 is refused and one at t + 30000 is allowed.
        boolean displayCapAll = _displayCap == null || (_displayCounter < _displayCap);
        boolean displayWaitAll = _displayWaitTimeMs == null
                || when.getTime() >= _lastDisplayedAt + _displayWaitTimeMs;
        result = displayCapAll && displayWaitAll;
        return result;
    }

    /**
     * Called from Campaign.afterFired; it writes both values at once so the next load, even after
     * a restart, sees this display.
     */
    protected void afterFired(Date when) {
        _lastDisplayedAt = when.getTime();
        _displayCounter++;
        Context ctx = MOCA.getApplication();
        AndroidUtils.putSharedLongPreference(ctx, getDisplayCounterKey(), _displayCounter);
        AndroidUtils.putSharedLongPreference(ctx, getLastDisplayedAtKey(), _lastDisplayedAt);
    }
}
