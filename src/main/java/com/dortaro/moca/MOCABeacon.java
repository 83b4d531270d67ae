package com.dortaro.moca;

/**
 * A proximity beacon as the app sees it.
 */
public interface MOCABeacon {

    String getId();

    String getName();

    MOCAProximity getProximity();

    /**
     * The proximity before the latest change; compare it with getProximity to see a move.
     */
    MOCAProximity getPreviousProximity();

    MOCAZone getZone();

    MOCAPlace getPlace();
}
