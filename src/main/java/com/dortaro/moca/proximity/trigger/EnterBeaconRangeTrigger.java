/*
 * Fires when a resolved beacon moves into a configured proximity band, comparing the beacon's
 * current and previous proximity by rank on each evaluation.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires when a beacon comes within the given proximity ("Immediate", "Near" or "Far").
 */
public class EnterBeaconRangeTrigger extends BaseTrigger {

    private final MOCABeacon _beacon;
    private final MOCAProximity _proximity;

    protected EnterBeaconRangeTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        String id = json.getString("beaconId");
        // An unknown beacon id makes construction throw, so no trigger is built for it.
        _beacon = resolver.getBeaconById(id);
        if (_beacon == null) {
            throw(new JSONException("Missing beacon"));
        }
        _proximity = parseProximity(json.getString("proximity"));
    }

    private static MOCAProximity parseProximity(String name) throws JSONException {
        for (MOCAProximity p : MOCAProximity.values()) {
            // Unknown has rank 0, so only the names Immediate, Near and Far are accepted, in any
            // case.
            if (rank(p) > 0 && p.name().equalsIgnoreCase(name)) {
                return p;
            }
        }
        throw(new JSONException("Invalid proximity " + name));
    }

    /**
     * 1 Immediate, 2 Near, 3 Far, 0 Unknown.
     */
    private static int rank(MOCAProximity p) {
        return (p == MOCAProximity.Immediate) ? 1 : (p == MOCAProximity.Near) ? 2 : (p == MOCAProximity.Far) ? 3 : 0;
    }

    private boolean inRange(MOCAProximity p) {
        // With band Near (2), Immediate and Near are in range; Far (3) and Unknown (0) are not.
        return rank(p) > 0 && rank(p) <= rank(_proximity);
    }

    @Override
    public String getCaption() {
        return String.format("when a user is %s to '%s' beacon", _proximity.name().toLowerCase(), _beacon.getName());
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        // Fires on the edge only: with band Near, Far then Near gives true, but Immediate then
        // Near gives false because both readings are in range.
        return inRange(_beacon.getProximity()) && !inRange(_beacon.getPreviousProximity());
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_beacon);
    }
}
