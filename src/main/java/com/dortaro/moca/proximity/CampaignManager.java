package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages the lifecycle of campaigns and its experiences.
 * For now it is just selecting working experiences from campaign's set based on its limitations
 * and trigger all callback to SDK client if necessary.
 */
public class CampaignManager {

    /**
     * How often (in seconds) the active set of campaigns is to be refreshed.
     */
    private static final int CAMPAIGN_UPDATE_INTERVAL_SEC = 60;

    private List<Campaign> _campaigns;

    private List<Experience> _activeExperiences;

    private Long _lastSelectDate;
    private Long _lastExecDate;

    private ActionHandler _handler;

    /**
     * The list is used as given and not copied, so later changes to it show up at the next
     * refresh.
     */
    protected CampaignManager(List<Campaign> campaigns) {
        if (campaigns == null) {
            throw new IllegalArgumentException("campagins must not be null");
        }
        this._campaigns = campaigns;
        updateActiveExperiences();
        MLog.d("Active experiences: " + _activeExperiences.size());
    }

    public void setActionHandler(ActionHandler action) {
        _handler = action;
    }

    /**
     * Returns the number of experiences whose evaluation succeeded this run. It does nothing and
     * returns 0 until both a handler is set and MOCA is initialized.
     */
    public int execute() {
        int counter = 0;
        if (_handler != null && MOCA.initialized()) {
            Date now = new Date();
            // Should update active set?
            if (shouldUpdateActiveSet(now)) {
                updateActiveExperiences();
            }
            // Execute active experiences.
            if (_activeExperiences != null) {
                for (Experience experience : _activeExperiences) {
                    if (experience.isEnabled()) {

                        if (experience.evaluateWithTime(now, _handler)) {
                            counter++;
                        }
                    }
                }
            }
            _lastExecDate = now.getTime();
        }
        return counter;
    }

    public void refresh() {
        updateActiveExperiences();
    }

    /**
     * Reselects when more than 60 s have passed. A negative gap, caused by the clock going
     * backwards, also forces a reselect.
     */
    private boolean shouldUpdateActiveSet(Date now) {
        boolean shouldUpdate = true;
        if (_lastSelectDate != null) {
            long secondsBetween = (now.getTime() - _lastSelectDate) / 1000;
            if (secondsBetween >= 0 && secondsBetween <= CAMPAIGN_UPDATE_INTERVAL_SEC) {
                shouldUpdate = false;
            }
        }
        return shouldUpdate;
    }

    private void updateActiveExperiences() {
        _activeExperiences = selectExperiences();
        _lastSelectDate = System.currentTimeMillis();
    }

    /**
     * Selection uses each campaign's date window and segment only. Caps and waits are checked
     * later, per run, through evaluateWithTime.
     */
    private List<Experience> selectExperiences() {
        List<Experience> result = new LinkedList<Experience>();
        Date now = new Date();
        for (Campaign c : _campaigns) {
            if (c.isActive(now) && c.acceptSegment()) {
                // campaign is active and its segment is ok, go for the experiences.
                for (Experience e : c.getExperiences()) {
                    // Add only if enabled and not already fired when exactly-once is set.
                    if (e.isEnabled() && !e.exactlyOnceFired()) {
                        result.add(e);
                    }
                }
            }
        }
        return result;
    }
}
