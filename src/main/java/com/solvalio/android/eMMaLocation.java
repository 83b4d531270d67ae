package com.solvalio.android;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Keeps the SDK's position (eMMaBaseSDK.latitude/longitude) and, through the Geocoder, its city,
 * state, country and address (geolocation), which go out with the requests and drive the promos'
 * country and city filters.
 */
class eMMaLocation implements LocationListener {
    private Context context;
    private Location location;
    /**
     * Least time in ms between two reverse geocodings.
     */
    private int minGeocodingTime;
    private long lastGeocoding;

    eMMaLocation(Context context, LocationManager lm, int minGeocodingTime) {
        // The application context is kept so the listener holds no activity.
        this.context = context.getApplicationContext();
        this.minGeocodingTime = minGeocodingTime;
    }

    /**
     * location must not be null.
     */
    void setLocation(Location location) {
        this.location = location;
        eMMaBaseSDK.latitude = location.getLatitude();
        eMMaBaseSDK.longitude = location.getLongitude();
    }

    /**
     * Looks the address up off the main thread, since the Geocoder may go to the network.
     */
    void reverseGeocoding() {
        if (location == null || !Geocoder.isPresent()) {
            return;
        }
        // The time is taken before the lookup, so a failing lookup still waits minGeocodingTime
        // before the next one.
        lastGeocoding = System.currentTimeMillis();
        // The current location is captured for the thread, so a later fix does not change this
        // lookup.
        final Location l = location;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                    // Fields are written only when an address is found, so a failed lookup keeps
                    // the previous values. A null field means the Geocoder had none.
                    if (addresses != null && !addresses.isEmpty()) {
                        Address a = addresses.get(0);
                        eMMaBaseSDK.city = a.getLocality();
                        eMMaBaseSDK.state = a.getAdminArea();
                        eMMaBaseSDK.country = a.getCountryName();
                        // getMaxAddressLineIndex is -1 when the address has no lines.
                        eMMaBaseSDK.geolocation = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                        eMMaBaseSDK.Log("Location: " + eMMaBaseSDK.city + ", " + eMMaBaseSDK.country);
                    }
                } catch (Exception e) {
                    eMMaBaseSDK.Log("Reverse geocoding failed: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
        // lastGeocoding starts at 0, so the first fix always geocodes. With 60000, a fix 30 s
        // after the last lookup updates only the coordinates.
        if (System.currentTimeMillis() - lastGeocoding >= minGeocodingTime) {
            reverseGeocoding();
        }
    }

    /**
     * The interface requires these callbacks. Provider changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
