// Stand-in for play-services-location's GeofencingEvent: the transition and fences that the
// geofencing stand-in (DeviceLocation) put in the broadcast it sent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_FENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR = "gms_error_code";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mFences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> fences) {
        mErrorCode = errorCode;
        mTransition = transition;
        mFences = fences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> fences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_FENCE_IDS);
        if (ids != null) {
            fences = new ArrayList<Geofence>(ids.size());
            for (String id : ids) {
                // Fences are looked up by id in DeviceLocation's registry rather than read from
                // the intent, so an id that is no longer registered yields a placeholder fence
                // with the same request id.
                fences.add(DeviceLocation.findFence(id));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mFences;
    }
}
