/*
 * Passes location, tag, visit and push signals to the context's current Instance or to that
 * Instance's Profile. Each method looks up the Instance again on every call, so a context without
 * one makes the call do nothing. All exceptions are swallowed, and the void returns give callers
 * no sign of whether anything was recorded. getInstance builds a new tracker each time; the
 * tracker holds no state except the context.
 */
package com.dortaro.moca.trackers;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.Profile;

public class ProfileTracker {

    private final MOCA.LibContext _ctx;

    private ProfileTracker(MOCA.LibContext ctx) {
        _ctx = ctx;
    }

    private Instance getInstance() { return _ctx.getInstance(); }

    /**
     * Returns null both when the context has no Instance and when the Instance has no profile;
     * every profile method below treats either case as a silent no-op.
     */
    private Profile getInstanceProfile() {
        Instance instance = _ctx.getInstance();
        return ( instance != null ? instance.getProfile() : null);
    }

    public static ProfileTracker getInstance(MOCA.LibContext ctx) {
        return new ProfileTracker(ctx);
    }

    /**
     * Stores the fix on the Instance only; no analytics event is created here.
     */
    public void trackGeoLocation(Location location) {
        try {
            Instance instance = getInstance();
            if (instance == null){
                return;
            }
            instance.setLastLocation(location);
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Passes the tag to the Instance as given, with no null or empty checks here.
     */
    public void trackAddTag(String tagName, String tagValue) {
        try {
            Instance instance = getInstance();
            if (instance == null) {
                return;
            }

            instance.addTag(tagName, tagValue);
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * This and the following profile methods share one pattern: fetch the profile, return when it
     * is missing, forward the id, and swallow any exception.
     */
    public void trackEnterPlace(String placeId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didEnterPlace(placeId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackExitPlace(String placeId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didExitPlace(placeId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackEnterZone(String zoneId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didEnterZone(zoneId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackExitZone(String zoneId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didExitZone(zoneId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackBeaconAction(String beaconId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didFiredAction(beaconId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackEnterBeacon(String beaconId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didEnterBeacon(beaconId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackExitBeacon(String beaconId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didExitBeacon(beaconId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackBeginBeaconSighting(String beaconId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didBeginSighting(beaconId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * The dwell time is passed through unchanged as a double; no truncation happens here.
     */
    public void trackEndBeaconSighting(String beaconId, double dellTimeSec) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didEndSighting(beaconId, dellTimeSec);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackPushReceived() {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didReceivedPush();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Passes the action id as given, including null.
     */
    public void trackPushOpened(String actionId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didOpenedPush(actionId);
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void trackPushDisplayed(String actionId) {
        try {
            Profile profile = getInstanceProfile();
            if (profile == null) {
                return;
            }
            profile.didDisplayedPush(actionId);
        } catch (Exception ex) {
            // do nothing
        }
    }

}
