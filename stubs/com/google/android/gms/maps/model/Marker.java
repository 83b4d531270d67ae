// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps is not
// served): a marker the map holds, with its info window shown or not.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map that holds the marker: it shows one info window at a time. */
    public interface Owner {
        void onInfoWindow(Marker marker, boolean shown);
    }

    private final MarkerOptions options;
    private final Owner owner;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        owner.onInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        owner.onInfoWindow(this, false);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
