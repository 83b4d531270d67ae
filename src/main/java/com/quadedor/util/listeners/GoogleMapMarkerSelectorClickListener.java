package com.quadedor.util.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.quadedor.GoogleMapFragment;
import com.quadedor.MainActivity;

/**
 * Marker selection on the phone's category maps: the first tap on a numbered pin selects it (its
 * info window opens and the map centres on it); a second tap on the selected pin opens the point
 * in the viewer, at the position its number gives in the list.
 */
public class GoogleMapMarkerSelectorClickListener implements GoogleMap.OnMarkerClickListener {

    private final MainActivity activity;
    private final GoogleMapFragment googleMapFragment;
    private Marker lastSelectedMarker;

    public GoogleMapMarkerSelectorClickListener(MainActivity activity, GoogleMapFragment googleMapFragment) {
        this.activity = activity;
        this.googleMapFragment = googleMapFragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Both conditions are required. If the info window was closed elsewhere, tapping the same
        // pin selects it again instead of opening the viewer.
        if (marker == lastSelectedMarker && marker.isInfoWindowShown()) {
            // The snippet holds the pin's number, one above the point's index in the list
            if (marker.getSnippet() != null) {
                // Snippet "1" opens index 0. A snippet that is not a number throws
                // NumberFormatException.
                activity.navigationFragment.showPointOfInterestViewerFromMap(Integer.parseInt(marker.getSnippet()) - 1);
            }
        } else {
            // The previous pin's window is closed before the new pin is recorded.
            restoreLastSelectedMarker();
            lastSelectedMarker = marker;
            marker.showInfoWindow();
            googleMapFragment.centerCoordinatesOnMap(marker.getPosition(), true);
        }
        // Consuming the click stops the map's default camera move and info window, since both are
        // done above.
        return true;
    }

    /**
     * Deselects the selected pin, closing its info window.
     */
    public void restoreLastSelectedMarker() {
        if (lastSelectedMarker != null) {
            lastSelectedMarker.hideInfoWindow();
            lastSelectedMarker = null;
        }
    }
}
