package com.dortaro.moca;

/**
 * A place made of zones, optionally with a geofence.
 */
public interface MOCAPlace {

    String getId();

    String getName();

    MOCARegionState getCurrentState();

    /**
     * The state before the latest transition; compare it with getCurrentState.
     */
    MOCARegionState getPreviousState();
}
