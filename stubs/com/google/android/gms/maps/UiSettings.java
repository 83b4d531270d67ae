// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (play-services-maps is not
// served): the map's own controls, which the stand-in doesn't draw.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
