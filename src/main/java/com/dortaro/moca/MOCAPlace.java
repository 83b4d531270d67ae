package com.dortaro.moca;

import java.util.List;

/**
 * A place made of zones, optionally with a geofence.
 */
public interface MOCAPlace {

    String getId();

    String getName();

    MOCAGeoFence getGeoFence();

    List<MOCAZone> getZones();

    MOCARegionState getCurrentState();

    MOCARegionState getPreviousState();
}
