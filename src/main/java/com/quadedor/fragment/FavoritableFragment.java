/*
 * Lets a fragment react when a point of interest's favourite state changes.
 */
package com.quadedor.fragment;

public interface FavoritableFragment {
    public void toggleFavorite(int pointOfInterestId);
}
