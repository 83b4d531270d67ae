/*
 * Adds to the service event listener callbacks for running campaigns and beacon sightings starting
 * and ending.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;

public interface ProximityEventListener extends MOCAProximityService.EventListener {
    public void onRunCampaign();

    public void didBeginSighting(MOCABeacon beacon);

    public void didEndSighting(MOCABeacon beacon, double sightingDuration);
}
