package com.solvalio.android;

/**
 * Implemented by an activity that wants the GCM registration id once the device is registered.
 */
public interface eMMaGCMRegistrationInterface {
    void onGCMRegister(String registrationId);
}
