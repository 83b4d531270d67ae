/*
 * Keeps one app-wide subscription to the system location service, caches the newest fix and passes
 * every callback on to any listeners registered with it. The constructor creates the listener list
 * and then registers the single internal listener, choosing the provider once from
 * ConnectionManager.hasInternetConnection(). Distance queries read the cached fix, so they work
 * only after a fix has been seeded or delivered.
 */
package com.quadedor.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.quadedor.Quadedor;

import java.util.ArrayList;

public class QuadedorLocationManager {

    private LocationManager locationManager;
    /**
     * The instance is created on the first successful call to getInstance, which starts location
     * updates. That requires an app context, and the location permission must already be granted or
     * requestLocationUpdates fails.
     */
    private static QuadedorLocationManager ourInstance;

    /**
     * Synchronized so that concurrent first calls build one instance and register for updates only
     * once.
     */
    public static synchronized QuadedorLocationManager getInstance() {
        if (ourInstance == null)
            ourInstance = new QuadedorLocationManager();
        return ourInstance;
    }

    private QuadedorLocationManager() {
        locationManager = (LocationManager) Quadedor.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // The list must exist before setupLocationManager runs, because the registered callback
        // iterates it.
        locationListeners = new ArrayList<>();
        setupLocationManager();
    }

    private LocationListener locationListener;
    private ArrayList<LocationListener> locationListeners;
    private Location currentLocation;

    private void setupLocationManager() {

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The cache is updated before forwarding, so a listener that calls
                // getCurrentLocation sees the new fix.
                currentLocation = location;
                // Listeners must not add or remove listeners from inside a callback, because the
                // for-each iterator over the ArrayList fails fast on such changes.
                for (LocationListener listener : locationListeners)
                    listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                for (LocationListener listener : locationListeners)
                    listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                for (LocationListener listener : locationListeners)
                    listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                for (LocationListener listener : locationListeners)
                    listener.onProviderDisabled(provider);
            }
        };

        // The provider is fixed for the life of the singleton and is not re-chosen if connectivity
        // changes later.
        String binding = ConnectionManager.hasInternetConnection() ? LocationManager.NETWORK_PROVIDER :
                LocationManager.GPS_PROVIDER;

        // A minimum time of 0 and a minimum distance of 0 deliver every update the provider
        // produces.
        locationManager.requestLocationUpdates(binding, 0, 0, locationListener);
        // This seeds the cache so distance queries can work before the first callback; it stays
        // null if the provider has no stored fix.
        currentLocation = locationManager.getLastKnownLocation(binding);
    }

    public void addLocationlistener(LocationListener locationListener) {
        // Duplicates are kept, so a listener added twice gets each callback twice, and
        // removeLocationListener drops only one occurrence.
        locationListeners.add(locationListener);
    }

    public void removeLocationListener(LocationListener locationListener) {
        locationListeners.remove(locationListener);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public Location getLastKnownLocation() {
        // This reads the passive provider directly and ignores the cached currentLocation.
        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    public double calculateDistanceToCurrentLocation(float latitude, float longitude) {
        // With no fix, the result is Double.MAX_VALUE, which is larger than any real distance.
        if (currentLocation == null)
            return Double.MAX_VALUE;

        Location poiLocation = new Location("");
        poiLocation.setLatitude(latitude);
        poiLocation.setLongitude(longitude);

        // distanceTo gives metres, so dividing by 1000 returns kilometres; for example, 2500 m
        // gives 2.5.
        return currentLocation.distanceTo(poiLocation) / 1000;
    }
}
