// Stand-in for the device's location and geofencing service behind play-services-location: a run or
// test sets the device's location; each live location request whose displacement is met gets the
// fix through its PendingIntent, and each geofence whose inside/outside state changes sends its
// transition to the geofence PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceLocation {

    private static final Status SUCCESS = new Status(0);

    private static Context sContext;
    private static Location sLast;
    private static final Map<PendingIntent, LocationRequest> sRequests = new LinkedHashMap<PendingIntent, LocationRequest>();
    private static final Map<PendingIntent, Location> sDelivered = new LinkedHashMap<PendingIntent, Location>();
    private static final Map<String, CircleFence> sFences = new LinkedHashMap<String, CircleFence>();
    private static final Map<String, PendingIntent> sFenceIntents = new LinkedHashMap<String, PendingIntent>();
    private static final Map<String, Boolean> sInside = new LinkedHashMap<String, Boolean>();

    /** Moves the device; the fix is stamped now. */
    public static void setLocation(double latitude, double longitude, float accuracy) {
        Location loc = new Location("fused");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        setLocation(loc);
    }

    public static synchronized void setLocation(Location location) {
        sLast = location;
        if (sContext == null) {
            return;
        }
        for (Map.Entry<PendingIntent, LocationRequest> e : new ArrayList<Map.Entry<PendingIntent, LocationRequest>>(sRequests.entrySet())) {
            LocationRequest req = e.getValue();
            Location prev = sDelivered.get(e.getKey());
            // Only expiry and the smallest displacement decide whether a fix is delivered;
            // priority, interval and fastest interval are never consulted, whereas the real fused
            // provider paces deliveries by them.
            if (req.isExpired() || (prev != null && prev.distanceTo(location) < req.getSmallestDisplacement())) {
                continue;
            }
            sDelivered.put(e.getKey(), location);
            Intent fill = new Intent();
            fill.putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, new ArrayList<Location>(Collections.singletonList(location)));
            send(e.getKey(), fill);
        }
        for (String id : new ArrayList<String>(sFences.keySet())) {
            checkFence(id, location);
        }
    }

    /** Forgets all requests, fences and the location (between runs). */
    public static synchronized void reset() {
        sContext = null;
        sLast = null;
        sRequests.clear();
        sDelivered.clear();
        sFences.clear();
        sFenceIntents.clear();
        sInside.clear();
    }

    static synchronized Location getLastLocation() {
        return sLast;
    }

    static synchronized Geofence findFence(String id) {
        CircleFence fence = sFences.get(id);
        return fence != null ? fence : new CircleFence(id, 0, 0, 1, Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.NEVER_EXPIRE);
    }

    static synchronized PendingResult<Status> requestLocationUpdates(Context context, LocationRequest request, PendingIntent pi) {
        sContext = context;
        sRequests.put(pi, request);
        sDelivered.remove(pi);
        return new StatusResult(SUCCESS);
    }

    static synchronized PendingResult<Status> removeLocationUpdates(PendingIntent pi) {
        sRequests.remove(pi);
        sDelivered.remove(pi);
        return new StatusResult(SUCCESS);
    }

    /** A fence added while the device is inside reports an enter at once. */
    static synchronized PendingResult<Status> addGeofences(Context context, List<Geofence> geofences, PendingIntent pi) {
        sContext = context;
        for (Geofence g : geofences) {
            CircleFence fence = (CircleFence) g;
            sFences.put(fence.requestId, fence);
            sFenceIntents.put(fence.requestId, pi);
            sInside.put(fence.requestId, Boolean.FALSE);
            if (sLast != null) {
                checkFence(fence.requestId, sLast);
            }
        }
        return new StatusResult(SUCCESS);
    }

    static synchronized PendingResult<Status> removeGeofences(List<String> ids) {
        for (String id : ids) {
            sFences.remove(id);
            sFenceIntents.remove(id);
            sInside.remove(id);
        }
        return new StatusResult(SUCCESS);
    }

    private static void checkFence(String id, Location location) {
        CircleFence fence = sFences.get(id);
        boolean inside = fence.contains(location);
        if (inside == sInside.get(id)) {
            return;
        }
        sInside.put(id, inside);
        // Only enter and exit are produced, whereas the real service can also report a dwell
        // transition after a fence's loitering delay.
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if ((fence.transitions & transition) == 0 || fence.expireAt <= SystemClock.elapsedRealtime()) {
            return;
        }
        Intent fill = new Intent();
        fill.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fill.putStringArrayListExtra(GeofencingEvent.EXTRA_FENCE_IDS, new ArrayList<String>(Collections.singletonList(id)));
        send(sFenceIntents.get(id), fill);
    }

    private static void send(PendingIntent pi, Intent fill) {
        try {
            pi.send(sContext, 0, fill);
        } catch (PendingIntent.CanceledException e) {
            sRequests.remove(pi);
        }
    }
}
