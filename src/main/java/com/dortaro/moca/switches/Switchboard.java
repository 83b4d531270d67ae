/*
 * Creates one switch per SDK service from the library context's managers and drives them as a
 * group. initServices starts each switch whose stored-or-config flag is on and then logs every
 * status. shutdownServices stops them without touching the stored choices.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * MOCA SDK services switchboard.
 * Manages activation status of MOCA SDK services.
 * Each switch stores whether its service is activated
 * in the shared preferences, so service does not need to be
 * activated every session when initialized.
 */
public class Switchboard {

    private RemotePushSwitch _remotePush;
    private GeoTrackingSwitch _geoTracking;
    private ProximitySwitch _proximity;
    private EventTrackingSwitch _eventTracking;

    public Switchboard(MOCA.LibContext context) {
        _remotePush = new RemotePushSwitch(context.getPushManager());
        _geoTracking = new GeoTrackingSwitch(context.getGeoManager());
        _proximity = new ProximitySwitch(context.getProximityManager());
        _eventTracking = new EventTrackingSwitch(context.getTracker());
    }

    public Switch remotePush() {
        return _remotePush;
    }

    public Switch geoTracking() {
        return _geoTracking;
    }

    public Switch proximity() {
        return _proximity;
    }

    public Switch eventTracking() {
        return _eventTracking;
    }

    /**
     * safeStart logs and returns false on failure, so one broken service does not keep the rest
     * from starting.
     */
    public void initServices() {
        if (_eventTracking.isEnabled()) {
            _eventTracking.safeStart();
        }
        if (_remotePush.isEnabled()) {
            _remotePush.safeStart();
        }
        if (_geoTracking.isEnabled()) {
            _geoTracking.safeStart();
        }
        if (_proximity.isEnabled()) {
            _proximity.safeStart();
        }
        reportStatus();
    }

    public void reportStatus() {
        // Status strings are uppercased, so "Running" is logged as [RUNNING].
        MLog.i("\t  Event Tracking : [%s]",_eventTracking.getStatusString().toUpperCase());
        MLog.i("\t  Remote Push    : [%s]",_remotePush.getStatusString().toUpperCase());
        MLog.i("\t  Geo Tracking   : [%s]",_geoTracking.getStatusString().toUpperCase());
        MLog.i("\t  Proximity      : [%s]",_proximity.getStatusString().toUpperCase());
    }

    /**
     * Reverse of the start order; each safeStop swallows its own failure so the rest still stop.
     */
    public void shutdownServices() {
        _proximity.safeStop();
        _geoTracking.safeStop();
        _remotePush.safeStop();
        _eventTracking.safeStop();
    }

}
