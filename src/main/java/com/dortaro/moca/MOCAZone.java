/*
 * A zone of a place: its beacons, category, floor and owning place. It also carries its current
 * and previous region state and the time of the current one.
 */
package com.dortaro.moca;

import java.util.Date;
import java.util.List;

/**
 * A zone of beacons inside a place.
 */
public interface MOCAZone {

    List<MOCABeacon> getBeacons();

    String getCategory();

    MOCARegionState getCurrentState();

    int getFloorNumber();

    String getId();

    String getName();

    MOCAPlace getPlace();

    MOCARegionState getPreviousState();

    Date getCurrentStateTime();
}
