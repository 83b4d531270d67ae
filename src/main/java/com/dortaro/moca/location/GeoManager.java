/*
 * Joins a location tracker and a geofence tracker behind one start/stop switch and passes their
 * output to the rest of the library. Location fixes go to the event tracker and the profile
 * tracker. Geofence transitions, from the tracker listener or from a broadcast decoded by
 * handleGeofencingEvent, become enter or exit calls on the proximity manager, keyed by place id.
 * updateGeofences turns places into circular fences and restarts the fence tracker so the new set
 * replaces the registered one.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.List;

public class GeoManager implements LocationTracker.TrackerListener, GeoFenceTracker.TrackerListener{

    /**
     * Each call builds a new manager with its own two trackers, each holding its own API client.
     */
    public static GeoManager getInstance(MOCA.LibContext context){
        return new GeoManager(context);
    }

    private MOCA.LibContext _context;
    private LocationTracker _locTracker;
    private GeoFenceTracker _fenceTracker;

    /**
     * start sets this whether or not either tracker reaches Started; stop checks it only to skip a
     * second stop.
     */
    private boolean _started;

    private GeoManager(MOCA.LibContext context) {
        _context = context;

        _locTracker = new LocationTracker(context);
        _locTracker.setTrackerListener(this);

        _fenceTracker = new GeoFenceTracker(context);
        _fenceTracker.setTrackerListener(this);

        _started = false;
    }

    public static boolean isGoogleLocationServicesAvailable(Context context){
        return GpssHelper.isFusedLocationAvailable(context);
    }

    public boolean isStarted(){
        return _started;
    }

    public void start(){
        _locTracker.start();
        _fenceTracker.start();

        _started = true;
    }

    public void stop(){
        if(_started){
            _locTracker.stop();
            _fenceTracker.stop();

            _started = false;
        }
    }

    public void updateLocation(Location location){
        _locTracker.updateLocation(location);
    }

    public void requestLastLocation(){
        _locTracker.requestLastLocation();
    }

    /**
     * Submit list of geo places to track geo fences
     */
    public void updateGeofences(List<Place> places){
        // Places without a geofence are skipped, so the tracker may get an empty list; the old
        // fences are then removed and none are added.
        assert places != null;

        List<Geofence> geofences = new ArrayList<>(places.size());
        for (Place place : places) {
            if(place.getGeoFence() != null){
                Geofence g = buildGeofence(place);
                geofences.add(g);
            }
        }

        _fenceTracker.setGeofences(geofences);
        // restart cancels the current step and runs a fresh connect, remove and add sequence, even
        // if start was never called.
        _fenceTracker.restart();
    }

    private static Geofence buildGeofence(Place p){
        MOCAGeoFence fence = p.getGeoFence();
        Location center = fence.getCenter();

        Geofence.Builder builder = new Geofence.Builder();
        // The place id becomes the request id, which onEnter and onExit later pass back to the
        // proximity manager.
        builder.setRequestId(p.getId());
        // The radius is narrowed to float because the builder takes a float.
        builder.setCircularRegion(center.getLatitude(), center.getLongitude(), (float)fence.getRadius());
        // Asks for enter and exit transitions, the two that handleGeofencingEvent dispatches;
        // dwell is not requested.
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);

        return builder.build();
    }

    public void handleGeofencingEvent(GeofencingEvent ge){
        if(ge.hasError()){
            MLog.e("Geofencing event with error " + ge.getErrorCode());
            return;
        }

        List<Geofence> fences = ge.getTriggeringGeofences();
        if(fences == null || fences.size() == 0){
            MLog.w("Geofencing event with empty geofences");
            return;
        }

        int transition = ge.getGeofenceTransition();
        // One event carries a single transition type for all of its triggering fences, so each
        // fence in the list gets the same callback.
        if(transition == Geofence.GEOFENCE_TRANSITION_ENTER){
            for (Geofence gf : fences) {
                onEnter(gf);
            }
        }
        else if(transition == Geofence.GEOFENCE_TRANSITION_EXIT){
            for (Geofence gf : fences) {
                onExit(gf);
            }
        }
        else{
            MLog.w("Unknown geofencing transition " + transition);
        }
    }

    @Override
    public void onLocation(Location location) {
        // Forward location to trackers
        EventTracker tracker = _context.getTracker();
        // The event tracker and the profile tracker both receive the same Location object.
        tracker.trackGeoLocation(location);

        ProfileTracker profile =  _context.getProfileTracker();
        profile.trackGeoLocation(location);
    }

    @Override
    public void onEnter(Geofence fence) {
        String placeId = fence.getRequestId();
        // A null request id or a missing proximity manager drops the transition without logging.
        if(placeId != null){
            ProximityManager proxMan = _context.getProximityManager();
            if(proxMan != null){
                proxMan.onEnterGeoPlace(placeId);
            }
        }
    }

    @Override
    public void onExit(Geofence fence) {
        String placeId = fence.getRequestId();
        if(placeId != null){
            ProximityManager proxMan = _context.getProximityManager();
            if(proxMan != null){
                proxMan.onExitGeoPlace(placeId);
            }
        }
    }
}
