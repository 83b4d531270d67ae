package com.quadedor.util.listeners;

import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.quadedor.GoogleMapFragment;
import com.quadedor.MainActivity;
import com.quadedor.TabletCategoryFragment;
import com.quadedor.TabletFavoritesFragment;
import com.quadedor.TabletPhotos360Fragment;
import com.quadedor.TabletPromosFragment;
import com.quadedor.TabletSearchFragment;

/**
 * Marker selection on the tablet maps: a tap on a pin selects it (its info window opens, the map
 * centres on it and the screen's strip of cells centres and highlights the point); a tap on the
 * selected pin deselects it.
 */
public class TabletGoogleMapMarkerSelectorClickListener implements GoogleMap.OnMarkerClickListener {

    private final MainActivity activity;
    private final GoogleMapFragment googleMapFragment;
    private Marker lastSelectedMarker;

    public TabletGoogleMapMarkerSelectorClickListener(MainActivity activity, GoogleMapFragment googleMapFragment) {
        this.activity = activity;
        this.googleMapFragment = googleMapFragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Any pin whose window is showing counts as selected, and tapping it only deselects.
        if (marker.isInfoWindowShown()) {
            restoreLastSelectedMarker();
            return true;
        }
        // The previous pin's window is closed before the new pin is recorded.
        restoreLastSelectedMarker();
        lastSelectedMarker = marker;
        marker.showInfoWindow();
        googleMapFragment.centerCoordinatesOnMap(marker.getPosition(), true);
        // The snippet holds the pin's number, which is the point's cell index in the strip
        // (cell 0 is the strip's leading cell)
        if (marker.getSnippet() != null) {
            // Unlike the phone maps there is no -1: snippet "3" centres cell 3. A snippet that is
            // not a number throws NumberFormatException.
            centerPointOfInterest(Integer.parseInt(marker.getSnippet()));
        }
        // Consumed, so the map's default camera move and info window do not run as well.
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

    /**
     * Uses whichever screen is current at the time of the tap. Any other screen ignores the
     * selection.
     */
    private void centerPointOfInterest(int index) {
        Fragment screen = activity.navigationFragment.currentFragment;
        if (screen instanceof TabletCategoryFragment) {
            ((TabletCategoryFragment) screen).centerPointOfInterest(index);
        } else if (screen instanceof TabletFavoritesFragment) {
            ((TabletFavoritesFragment) screen).centerPointOfInterest(index);
        } else if (screen instanceof TabletPhotos360Fragment) {
            ((TabletPhotos360Fragment) screen).centerPointOfInterest(index);
        } else if (screen instanceof TabletPromosFragment) {
            ((TabletPromosFragment) screen).centerPointOfInterest(index);
        } else if (screen instanceof TabletSearchFragment) {
            ((TabletSearchFragment) screen).centerPointOfInterest(index);
        }
    }
}
