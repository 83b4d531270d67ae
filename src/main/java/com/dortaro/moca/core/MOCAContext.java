package com.dortaro.moca.core;

import android.app.Application;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;

/**
 * Application context providing access to internal objects of MOCA.
 */
public interface MOCAContext {

    /**
     * Application key for this instance.
     */
    String getAppKey();

    /**
     * Application secret for this instance.
     */
    String getAppSecret();

    /**
     * Current instance of Application.
     */
    Application getApplication();

    /**
     * Current instance of configuration.
     */
    MOCAConfig getConfig();

    /**
     * Current instance of GeoManager.
     */
    GeoManager getGeoManager();

    /**
     * Current instance of EventTracker.
     */
    EventTracker getTracker();

    /**
     * Current instance of PushManager.
     */
    PushManager getPushManager();

    /**
     * Current instance of ProximityManager.
     */
    ProximityManager getProximityManager();

    /**
     * Current instance of ProfileTracker.
     */
    ProfileTracker getProfileTracker();

    /**
     * Get the MOCA Instance.
     */
    MOCAInstance getInstance();

    /**
     * Get the switches.
     */
    Switchboard switchboard();

}
