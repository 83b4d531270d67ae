/*
 * Supplies the Google Maps info window for markers. getInfoWindow returns a non-null view, so the
 * map uses that whole view for every marker. getInfoContents is then not consulted.
 */
package com.quadedor.util;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.quadedor.R;

public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater layoutInflater;

    public InfoWindowAdapter(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(Marker marker) {
        // There is no parent view here, hence the null root. The layout is not filled from the
        // marker, so every marker shows the same window.
        View popup = layoutInflater.inflate(R.layout.layout_info_window, null);

        return popup;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
