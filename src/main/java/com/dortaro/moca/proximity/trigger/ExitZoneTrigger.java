/*
 * Fires when a zone leaves the Inside state and has stayed out for more than
 * ZONE_EXIT_DELAY_MILIS. The zone is either passed in or resolved by "zoneId". Only the JSON path
 * rejects a missing zone.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitZoneTrigger extends BaseTrigger {

    /**
     * The wait, ten seconds, after a state change out of Inside before the exit counts; it is
     * public, so other code can read it.
     */
    public static final long ZONE_EXIT_DELAY_MILIS = 10000;

    private final MOCAZone _zone;

    protected ExitZoneTrigger(MOCAZone zone) {
        super();
        _zone = zone;
    }

    protected ExitZoneTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        String id = json.getString("zoneId");
        _zone = resolver.getZoneById(id);
        if (_zone == null) {
            throw(new JSONException("Missing zone"));
        }

    }
    
    public MOCAZone getZone() {
        return _zone;
    }

    @Override
    public String getCaption() {
        return String.format("when a user leaves %s zone", _zone.getName());
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        MOCARegionState prevState = _zone.getPreviousState();
        MOCARegionState curState = _zone.getCurrentState();
        // Elapsed time comes from the system clock; the currentTime argument is not read.
        Date nowDate = new Date();
        // Exit only counts once the zone state has been stable for the delay
        long milisFromLastZoneChange = nowDate.getTime() - _zone.getCurrentStateTime().getTime();
        // For example, Inside then Outside changed 4 s ago gives false, and the same states 12 s
        // after the change give true.
        return (curState != MOCARegionState.Inside) && (prevState == MOCARegionState.Inside) && (milisFromLastZoneChange > ZONE_EXIT_DELAY_MILIS);
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_zone);
    }
}
