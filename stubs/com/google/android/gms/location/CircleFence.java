// Stand-in for play-services-location's internal geofence: what Geofence.Builder builds.
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

final class CircleFence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitions;
    final long expireAt;

    CircleFence(String requestId, double latitude, double longitude, float radius, int transitions, long duration) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitions = transitions;
        this.expireAt = duration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + duration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }
}
