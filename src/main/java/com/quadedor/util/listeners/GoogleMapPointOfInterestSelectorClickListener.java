package com.quadedor.util.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.quadedor.fragment.NavigationFragment;

/**
 * Tap on the balloon of the single point map: opens that point's page (the marker's title holds the
 * point's id).
 */
public class GoogleMapPointOfInterestSelectorClickListener implements GoogleMap.OnMarkerClickListener {

    private final NavigationFragment navigationFragment;

    public GoogleMapPointOfInterestSelectorClickListener(NavigationFragment navigationFragment) {
        this.navigationFragment = navigationFragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker without a title does nothing.
        if (marker.getTitle() != null) {
            navigationFragment.showResource(marker.getTitle(), -1, -1, false, true);
        }
        // Consumed, so the map does not also centre on the marker and open its info window.
        return true;
    }
}
