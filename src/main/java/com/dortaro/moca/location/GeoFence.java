/*
 * The SDK's geofence: an immutable pair of a center and a radius, set once in the constructor and
 * read through the getters.
 */
package com.dortaro.moca.location;

import android.location.Location;

import com.dortaro.moca.MOCAGeoFence;

/**
 * A circular geofence: a center and a radius in meters.
 */
public class GeoFence implements MOCAGeoFence {

    private final Location _center;
    private final double _radius;

    public GeoFence(Location center, double radius) {
        // The Location is stored as given, not copied, so later changes to that object show
        // through getCenter().
        _center = center;
        _radius = radius;
    }

    @Override
    public Location getCenter() {
        return _center;
    }

    @Override
    public double getRadius() {
        return _radius;
    }
}
