/*
 * Fires when a beacon's proximity changes from Unknown to any known value between its previous and
 * current readings. The beacon is either passed in directly or looked up by "beaconId" through the
 * Resolver. Both paths refuse a null beacon, so the other methods use it without checks.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterBeaconTrigger extends BaseTrigger {

    private MOCABeacon _beacon;

    protected EnterBeaconTrigger(MOCABeacon beacon) {
        super();
        if (beacon==null) {
            throw(new IllegalArgumentException("beacon must not be null"));
        }
        _beacon = beacon;
    }

    protected EnterBeaconTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        String id = json.getString("beaconId");
        _beacon = resolver.getBeaconById(id);
        if (_beacon == null) {
            throw(new JSONException("Missing beacon"));
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user approaches '%s' beacon", _beacon.getName());
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();
        // For example, Unknown then Near fires, while Near then Immediate or Near then Unknown
        // does not.
        return (prevState == MOCAProximity.Unknown) && (curState != MOCAProximity.Unknown);
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_beacon);
    }
}
