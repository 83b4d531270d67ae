package com.dortaro.moca;

/**
 * Whether the device is inside a beacon, zone or place region.
 */
public enum MOCARegionState {
    /**
     * Unknown is distinct from Outside: the state has not been determined.
     */
    Unknown, Inside, Outside
}
