/*
 * Fires when a zone's state changes into Inside from any other state and some time has passed
 * since that change. The zone is either passed in or resolved from the "zoneId" key through the
 * Resolver. Only the JSON path rejects a missing zone.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterZoneTrigger extends BaseTrigger {

    /**
     * With a delay of zero, the time check passes once at least one millisecond has passed since
     * the state change.
     */
    private static final long ZONE_ENTER_DELAY_MILIS = 0;

    private final MOCAZone _zone;

    protected EnterZoneTrigger(MOCAZone zone) {
        super();
        _zone = zone;
    }
    
    public MOCAZone getZone() {
        return _zone;
    }

    protected EnterZoneTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        String id = json.getString("zoneId");
        _zone = resolver.getZoneById(id);
        if (_zone == null) {
            throw(new JSONException("Missing zone"));
        }

    }

    @Override
    public String getCaption() {
        return String.format("when a user enters %s zone", _zone.getName());
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        MOCARegionState prevState = _zone.getPreviousState();
        MOCARegionState curState = _zone.getCurrentState();
        // Elapsed time is measured from the system clock; the currentTime argument is not read.
        Date nowDate = new Date();
        long milisFromLastZoneChange = nowDate.getTime() - _zone.getCurrentStateTime().getTime();
        // For example, a previous state of Outside and a current state of Inside, changed 5 ms
        // ago, fires; if the previous state was already Inside, it does not.
        return (curState == MOCARegionState.Inside) && (prevState != MOCARegionState.Inside) && (milisFromLastZoneChange > ZONE_ENTER_DELAY_MILIS);
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_zone);
    }
}
