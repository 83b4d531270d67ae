/*
 * Fires when a beacon's proximity changes from a known value to Unknown, and then clears the
 * beacon's state when it is a Beacon instance. Construction mirrors the enter trigger: a non-null
 * beacon is passed directly, or one is resolved by "beaconId" and rejected if missing.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitBeaconTrigger extends BaseTrigger {

    private MOCABeacon _beacon;

    protected ExitBeaconTrigger(MOCABeacon beacon) {
        super();
        if (beacon==null) {
            throw(new IllegalArgumentException("beacon must not be null"));
        }
        _beacon = beacon;
    }

    protected ExitBeaconTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        String id = json.getString("beaconId");
        _beacon = resolver.getBeaconById(id);
        if (_beacon == null) {
            throw(new JSONException("Missing beacon"));
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user leaves '%s' beacon", _beacon.getName());
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();
        // For example, Far then Unknown fires, while Unknown then Unknown does not.
        boolean result = (prevState != MOCAProximity.Unknown) && (curState == MOCAProximity.Unknown);
        // Evaluating changes the shared beacon object, so the order in which triggers on the same
        // beacon are evaluated can change their results.
        if (result) {
            // Reset the beacon state once the exit has been detected
            if (_beacon instanceof Beacon) {
                ((Beacon)_beacon).updateState(null);
            }
        }
        return result;
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_beacon);
    }
}
