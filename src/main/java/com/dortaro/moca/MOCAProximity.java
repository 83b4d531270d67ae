package com.dortaro.moca;

/**
 * Distance class of a ranged beacon; the ordinal is sent in proximity events.
 */
public enum MOCAProximity {
    /**
     * The ordinal is sent in events, so keep this order and only append new values.
     */
    Unknown, Immediate, Near, Far
}
