package com.dortaro.moca.proximity;

import android.content.Context;

/**
 * A proximity driver encapsultes all required features to discover
 * proximity zones (beacons and geofences) in background.
 * 
 */
public interface ProximityDriver {

	/**
	 * Initializate the proximity driver.
	 */
	void initialize(Context context, String serviceGUID);

	/**
	 * Start scanning for zones. (beacons and geofences) in background.
	 */
	void start();

	/**
	 * Stop scanning.
	 */
	void stop();

	/**
	 * True while scanning is active between start and stop.
	 */
	boolean isRunning();

	/**
	 * Sets a customer event listener.
	 */
	void setEventsListener(ProximityEventListener listener);

    /**
     * Returns the listener set by setEventsListener, or whatever the driver holds if none was set.
     */
    ProximityEventListener getEventsListener();

	/**
	 * Receives an updated proximity data.
	 * 
     * @param proximityData data definition
     */
	void update(ProximityData proximityData);
}
