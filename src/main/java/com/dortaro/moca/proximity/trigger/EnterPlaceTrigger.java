/*
 * Fires when a user enters a place: the place is resolved by "placeId" at construction, and each
 * evaluation compares the place's current and previous region state.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterPlaceTrigger extends BaseTrigger {

    private final MOCAPlace _place;

    protected EnterPlaceTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        String id = json.getString("placeId");
        // An id the resolver does not know makes construction throw JSONException instead of
        // keeping a null place.
        _place = resolver.getPlaceById(id);
        if (_place == null) {
            throw(new JSONException("Missing place"));
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user enters %s place", _place.getName());
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        // True only on the first evaluation after the place moved into Inside.
        return (_place.getCurrentState() == MOCARegionState.Inside) && (_place.getPreviousState() != MOCARegionState.Inside);
    }

    @Override
    public TriggerSource getSource() {
        // The source holds only the place; zone and beacon stay null.
        return new TriggerSource(_place);
    }
}
