/*
 * Immutable record of what a trigger watches, filled by one of three constructors that look up the
 * wider levels from the given object; each has method is a null check on its field.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAZone;

/**
 * The beacon, zone or place a trigger watches; a beacon brings its zone and place, a zone its
 * place.
 */
public class TriggerSource {

    private final MOCABeacon _beacon;
    private final MOCAZone _zone;
    private final MOCAPlace _place;

    public TriggerSource(MOCABeacon beacon) {
        _beacon = beacon;
        // A null beacon leaves all three fields null, so every has method returns false.
        _zone = beacon != null ? beacon.getZone() : null;
        _place = beacon != null ? beacon.getPlace() : null;
    }

    public TriggerSource(MOCAZone zone) {
        _beacon = null;
        _zone = zone;
        // Beacon stays null here, even when the zone holds beacons.
        _place = zone != null ? zone.getPlace() : null;
    }

    public TriggerSource(MOCAPlace place) {
        _beacon = null;
        _zone = null;
        _place = place;
    }

    public boolean hasBeacon() {
        return _beacon != null;
    }

    public MOCABeacon getBeacon() {
        return _beacon;
    }

    public boolean hasZone() {
        return _zone != null;
    }

    public MOCAZone getZone() {
        return _zone;
    }

    public boolean hasPlace() {
        return _place != null;
    }

    public MOCAPlace getPlace() {
        return _place;
    }
}
