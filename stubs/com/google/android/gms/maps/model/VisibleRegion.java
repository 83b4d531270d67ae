// Stand-in for Google Maps' com.google.android.gms.maps.model.VisibleRegion (play-services-maps is
// not served): the part of the world the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * The public class also holds four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
