/*
 * Holds one campaign parsed from server JSON (its date window, optional segment, optional shared
 * group and its own display limits) and decides whether its experiences may fire. fromJson
 * resolves the segment and group through the Resolver, then restores the display counter and last
 * display time that afterFired persisted in shared preferences under keys built from the campaign
 * id. isActive and acceptSegment decide whether the campaign is eligible at all, evaluateWithTime
 * checks the display cap and wait time, and afterFired records a display. When a group is set, the
 * group's limits replace the campaign's own in that check.
 */
package com.dortaro.moca.proximity;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.MOCAUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign object is the container for a grouped experiences.
 * And can specify limitations imposed to all experiences as a one group.
 * The campaign limitations can be specified by setting a CampaignGroup
 * or by limiting them directly on Campaign object.
 */
public class Campaign {

    private static final String MOCA_CAMPAIGN_CREATED_AT_KEY = "createdAt";
    private static final String MOCA_CAMPAIGN_CONFIG_KEY = "config";
    private static final String MOCA_CAMPAIGN_ID_KEY = "campaignId";
    private static final String MOCA_CAMPAIGN_NAME_KEY = "name";
    private static final String MOCA_CAMPAIGN_START_AT_KEY = "startAt";
    private static final String MOCA_CAMPAIGN_END_AT_KEY = "endAt";
    private static final String MOCA_CAMPAIGN_STATUS_KEY = "status";
    private static final String MOCA_CAMPAIGN_SEGMENT_KEY = "segmentId";
    private static final String MOCA_CAMPAIGN_GROUP_KEY = "groupId";
    private static final String MOCA_CAMPAIGN_DISPLAY_CAP_KEY = "displayCap";
    private static final String MOCA_CAMPAIGN_DISPLAY_WAIT_MS_KEY = "displayWaitMs";
    /**
     * Prefixes of the shared preference keys for the persisted display state; the campaign id is
     * appended by getLastDisplayedAtKey and getDisplayCounterKey.
     */
    private static final String MOCA_CAMPAIGN_LAST_DISPLAYED_AT_KEY = "MOCA_CAMPAIGN_LAST_DISPLAYED_AT/";
    private static final String MOCA_CAMPAIGN_DISPLAY_COUNTER_KEY = "MOCA_CAMPAIGN_DISPLAY_COUNTER/";

    private String _id;
    private String _name;
    private CampaignGroup _group;
    /**
     * Null means no cap; fromJson sets it only for a positive value.
     */
    private Integer _displayCap;
    /**
     * Null means no minimum wait between displays; fromJson sets it only for a positive value.
     */
    private Long _displayWaitTimeMs;
    private Date _startAt;
    private Date _endAt;
    private List<Experience> _experiences = new LinkedList<Experience>();
    private Segment _segment;
    /**
     * Epoch milliseconds of the last display, 0 if none was recorded; with a wait of W ms, the
     * first display is allowed once the current time reaches W, which any real date does.
     */
    private long _lastDisplayedAt;
    /**
     * Number of displays recorded so far, restored from and written back to shared preferences.
     */
    private long _displayCounter;

    public void addExperience(Experience experience) {
        _experiences.add(experience);
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public CampaignGroup getGroup() {
        return _group;
    }

    public void setGroup(CampaignGroup group) {
        this._group = group;
    }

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

    public Date getStartAt() {
        return _startAt;
    }

    public void setStartAt(Date startAt) {
        this._startAt = startAt;
    }

    public Date getEndAt() {
        return _endAt;
    }

    public void setEndAt(Date end_at) {
        this._endAt = end_at;
    }

    public List<Experience> getExperiences() {
        return _experiences;
    }

    public void setExperiences(List<Experience> _experiences) {
        this._experiences = _experiences;
    }

    public Segment getSegment() {
        return _segment;
    }

    public void setSegment(Segment segment) {
        _segment = segment;
    }

    /**
     * Both bounds are inclusive: a campaign ending at 12:00 is active at exactly 12:00 and
     * inactive one millisecond later. A null date is never active, and a null bound leaves that
     * side open.
     */
    public boolean isActive(Date when) {
        return (when != null
                && (_startAt == null || !when.before(_startAt))
                && (_endAt == null || !when.after(_endAt)));
    }

    /**
     * Missing required keys (campaignId, config, name, startAt, endAt, segmentId) throw
     * JSONException, as do an unparsable date or an unknown segment id, so a bad entry fails as a
     * whole instead of yielding a partial campaign.
     */
    public static Campaign fromJson(JSONObject json, Resolver resolver) throws JSONException {
        Campaign c = new Campaign();
        String id = json.getString(MOCA_CAMPAIGN_ID_KEY);
        c.setId(id);
        JSONObject cfgObj = json.getJSONObject(MOCA_CAMPAIGN_CONFIG_KEY);
        String name = cfgObj.getString(MOCA_CAMPAIGN_NAME_KEY);
        c.setName(name);
        Date startAt = MOCAUtils.getDateFromStringTimestamp(cfgObj.getString(MOCA_CAMPAIGN_START_AT_KEY));
        if (startAt == null) {
            throw new JSONException("invalid campaign start date");
        }
        c.setStartAt(startAt);
        Date endAt = MOCAUtils.getDateFromStringTimestamp(cfgObj.getString(MOCA_CAMPAIGN_END_AT_KEY));
        if (endAt == null) {
            throw new JSONException("invalid campaign end date");
        }
        c.setEndAt(endAt);
        // Parse segment id.
        String segmentId = cfgObj.getString(MOCA_CAMPAIGN_SEGMENT_KEY);
        // Android's org.json returns a JSON null read with getString as the text null, so that
        // text also means no segment.
        if (segmentId != null && !"null".equals(segmentId)) {
            Segment seg = resolver.getSegmentById(segmentId);
            if (seg == null) {
                throw new JSONException("Invalid segment id " + segmentId);
            }
            c.setSegment(seg);
        }
        // Parse group id.
        String groupId = cfgObj.optString(MOCA_CAMPAIGN_GROUP_KEY);
        // optString gives an empty string for a missing key, so the lookup runs even without a
        // group. Whatever the resolver returns is stored, and a null group leaves the campaign's
        // own limits in force.
        if (groupId != null) {
            CampaignGroup group = resolver.getCampaignGroupById(groupId);
            c.setGroup(group);
        }
        // Display cap.
        int displayCap = cfgObj.optInt(MOCA_CAMPAIGN_DISPLAY_CAP_KEY, -1);
        // Zero, negative or missing caps leave the campaign uncapped, so displayCap 0 means
        // unlimited here, unlike CampaignGroup, where 0 blocks every display.
        if (displayCap > 0) {
            c.setDisplayCap(displayCap);
        }
        // Wait time between fires.
        long waitTimeMs = cfgObj.optLong(MOCA_CAMPAIGN_DISPLAY_WAIT_MS_KEY, -1);
        if (waitTimeMs > 0) {
            c.setDisplayWaitTimeMs(Long.valueOf(waitTimeMs));
        }
        // Load last displayed counter and time from SharedPreferences.
        c.loadLastDisplayed();
        return c;
    }

    /**
     * Checks the campaign's segment.
     *
     * @return true if segment check if ok or no segment was set, false otherwise.
     */
    public boolean acceptSegment() {
        // Starts false so that an evaluation that throws counts as a rejection; a campaign without
        // a segment accepts everyone.
        boolean result = false;
        try {
            result = (_segment == null || _segment.evaluate(new Evaluator()));
        } catch (Exception e) {
            MLog.e("Segment evaluation error. Assume NO and continue.", e);
        }
        return result;
    }

    /**
     * Needs _id set first because the keys are built from it; stored values of 0 or below leave
     * the fields at 0, meaning never displayed.
     */
    private void loadLastDisplayed() {
        Context ctx = MOCA.getApplication();
        long lastDisplayedAt = AndroidUtils.getSharedLongPreference(ctx,
                getLastDisplayedAtKey(), 0);
        if (lastDisplayedAt > 0) {
            _lastDisplayedAt = lastDisplayedAt;
        }
        long count = AndroidUtils.getSharedLongPreference(ctx,
                getDisplayCounterKey(), 0);
        if (count > 0) {
            _displayCounter = count;
        }
    }

    /**
     * Decides if the campaign should be fired.
     * First the method checks if there is a group set and evaluates group's conditions.
     * If no group exists simply checks the campaign conditions.
     *
     * @param when today date.
     * @return true if campaign is to be displayed, false otherwise.
     */
    public boolean evaluateWithTime(Date when) {
        boolean result = false;
        // A group takes over the decision entirely: the campaign's own cap and wait are not
        // checked when a group is set.
        if (_group != null) {
            result = _group.evaluateWithTime(when);
        } else {
            // With cap 3 and counter 2, 2 < 3 passes; with a wait of 60000 ms, a last display at
            // 1000 and a call at 50000, 50000 >= 61000 fails, so the result is false.
            boolean displayCapAll = _displayCap == null || (_displayCounter < _displayCap);
            boolean displayWaitAll = _displayWaitTimeMs == null
                    || when.getTime() >= _lastDisplayedAt + _displayWaitTimeMs;
            result = displayCapAll && displayWaitAll;
        }
        return result;
    }

    /**
     * Updates the group first, then the campaign's own counter and time, so both stay current even
     * though only one of them is consulted. Each value is written straight to shared preferences
     * so the limits hold across restarts.
     */
    protected void afterFired(Date when) {
        // Delegate the afterFired to campaign group.
        if (_group != null) {
            _group.afterFired(when);
        }
        _lastDisplayedAt = when.getTime();
        _displayCounter++;
        Context ctx = MOCA.getApplication();
        AndroidUtils.putSharedLongPreference(ctx, getDisplayCounterKey(), _displayCounter);
        AndroidUtils.putSharedLongPreference(ctx, getLastDisplayedAtKey(), _lastDisplayedAt);
    }

    private String getLastDisplayedAtKey() {
        // Joins the prefix, which already ends in a slash, and the id with another slash. This
        // text must not change, because loadLastDisplayed reads earlier values stored under it.
        return String.format("%s/%s", MOCA_CAMPAIGN_LAST_DISPLAYED_AT_KEY, _id);
    }

    private String getDisplayCounterKey() {
        return String.format("%s/%s", MOCA_CAMPAIGN_DISPLAY_COUNTER_KEY, _id);
    }

}
