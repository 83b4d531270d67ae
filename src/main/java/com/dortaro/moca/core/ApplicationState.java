package com.dortaro.moca.core;

/**
 * Whether the app shows an activity; the ordinal is sent in push events.
 */
public enum ApplicationState {
    /**
     * The ordinal is sent in push events, so Active must stay 0 and Background 1.
     */
    Active, Background
}
