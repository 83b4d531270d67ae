// Stand-in for Google Maps' com.google.android.gms.maps.model.GroundOverlayOptions
// (play-services-maps is not served): an image laid over a box of the map.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    private LatLngBounds bounds;
    private BitmapDescriptor image;

    /**
     * Can be set again; the public method throws once positioned.
     */
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }
}
