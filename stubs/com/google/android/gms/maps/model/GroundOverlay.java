// Stand-in for Google Maps' com.google.android.gms.maps.model.GroundOverlay (play-services-maps is
// not served): an overlay the map holds.
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private final GroundOverlayOptions options;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    public LatLngBounds getBounds() {
        return options.getBounds();
    }

    public BitmapDescriptor getImage() {
        return options.getImage();
    }
}
