// Stand-in for play-services-location's LocationRequest: how often and how far apart fixes are
// delivered, and until when.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * Priority and both intervals are stored here but never read back, while the real request
     * exposes each through getters.
     */
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 3600000;
    private long mFastestInterval = 600000;
    private float mSmallestDisplacement;
    private long mExpireAt = Long.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    /** Counted from now; a sum below zero means already expired. */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        mExpireAt = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : Math.max(0, now + millis);
        return this;
    }

    float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    boolean isExpired() {
        return SystemClock.elapsedRealtime() >= mExpireAt;
    }
}
