/*
 * Records analytics events for sessions, location fixes, tags, pushes, beacon/zone/place
 * proximity, custom verbs and campaign actions, and queues each one in storage. Most trackers ask
 * the context's Instance for a set of Dimension values with getPropertiesForKeys, add keys for the
 * event, wrap the map with Event.create under an underscore-prefixed name, and pass it to track().
 * track() queues the event through StorageManager.addEventAsync only while _isRunning is true.
 * start() sets that flag and asks SyncService to upload; stop() clears it. Most trackers catch
 * their own exceptions and report failure as false.
 */
package com.dortaro.moca.trackers;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.core.User;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.utils.GeoHashUtils;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {

    /**
     * Number of characters passed to GeoHashUtils.encode for geo, tag, push and campaign events;
     * the proximity trackers call the two-argument encode and use its default length instead.
     */
    private static final int GeoHashLength = 9;

    private final MOCA.LibContext _ctx;
    /**
     * Gates track(): while false, events are neither stored nor buffered, and every tracker
     * returns false.
     */
    private boolean _isRunning = false;

    private EventTracker(MOCA.LibContext ctx) {
        _ctx = ctx;
    }

    /**
     * Enables tracking and sends SyncService an Intent with the upload action, so that events
     * already stored can be sent.
     */
    public void start() {
        // Ask the sync service to upload pending events
        try {
            // The flag is set before the service call, so tracking stays enabled even if
            // startService throws and only the warning is logged.
            _isRunning = true;
            Application app = _ctx.getApplication();
            Intent i = new Intent(app, SyncService.class);
            i.setAction("com.dortaro.moca.ACTION_UPLOAD");
            app.startService(i);
        } catch (Exception ex) {
            MLog.w("Can't start EventTracker schedulers");
        }
    }

    /**
     * Events tracked after this call are dropped, not queued for later.
     */
    public void stop() {
        _isRunning = false;
    }

    private Instance getInstance() { return _ctx.getInstance(); }

    private StorageManager getStorage() { return _ctx.getStorageManager(); }

    public boolean isRunning() {
        return _isRunning;
    }

    /**
     * Builds a new tracker on each call, so each object has its own _isRunning flag and must be
     * started on its own before it records anything.
     */
    public static EventTracker getInstance(MOCA.LibContext ctx) {
        return new EventTracker(ctx);
    }

    /**
     * Sends the fourteen session and device dimensions as a "_start_session" event; any exception,
     * including one from getPropertiesForKeys, yields false.
     */
    public boolean trackStartFirstSession() {

        boolean result = false;

        try {
            Dimension[] keys = new Dimension[]{
                Dimension.SESSION_LENGTH,
                Dimension.COUNTRY,
                Dimension.LANG,
                Dimension.DEVICE_TYPE,
                Dimension.DEVICE_MODEL,
                Dimension.CARRIER,
                Dimension.OS,
                Dimension.OS_VERSION,
                Dimension.LOCATION_STATUS,
                Dimension.PUSH_STATUS,
                Dimension.MOCA_VERSION,
                Dimension.CAMPAIGN,
                Dimension.SOURCE,
                Dimension.DEVICE_NAME,
            };

            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);
            result = track(Event.create("_start_session", properties));

        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    public boolean trackEndSession() {
        boolean result = false;

        try {
            Dimension[] keys = new Dimension[]{
                Dimension.SESSION_LENGTH,
                Dimension.COUNTRY,
                Dimension.LANG,
                Dimension.DEVICE_TYPE,
                Dimension.DEVICE_MODEL,
                Dimension.CARRIER,
                Dimension.OS,
                Dimension.OS_VERSION,
                Dimension.LOCATION_STATUS,
                Dimension.PUSH_STATUS,
                Dimension.MOCA_VERSION,
                Dimension.CAMPAIGN,
                Dimension.SOURCE,
                Dimension.DEVICE_NAME,
            };

            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);
            // Same keys as trackStartFirstSession; only the event name "_session" tells the two
            // apart.
            result = track(Event.create("_session", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    public boolean trackUserLogin(User user) {
        return false;
    }

    public boolean trackUserLogout(User user, long durationMs) {
        return false;
    }

    /**
     * Builds a "_geo" event from a fix. Only this tracker adds altitude, accuracy and speed. A
     * null location throws inside the try and returns false.
     */
    public boolean trackGeoLocation(Location location) {

        boolean result = false;

        try {
            Dimension[] keys = new Dimension[] {
                Dimension.COUNTRY,
                Dimension.LANG,
                Dimension.DEVICE_TYPE,
            };

            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);

            // Add location specific keys
            properties.put(Dimension.GEO_T, location.getTime());

            double lati = location.getLatitude();
            double longi = location.getLongitude();

            properties.put(Dimension.GEO_LATITUDE, lati);
            properties.put(Dimension.GEO_LONGITUDE, longi);
            properties.put(Dimension.GEO_ALTITUDE, location.getAltitude());
            // getAccuracy and getSpeed return float; the casts store them as Double, like
            // latitude, longitude and altitude.
            properties.put(Dimension.GEO_ACCURACY, (double)location.getAccuracy());
            properties.put(Dimension.GEO_SPEED, (double)location.getSpeed());
            properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));

            result = track(Event.create("_geo", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    /**
     * Builds a "_tag" event. Geo keys come from the Instance's last known location, not from a
     * parameter, and are left out when there is none.
     */
    public boolean trackTag(String tagName, MOCAAction action, double tagValue, double tagDelta) {
        boolean result = false;

        try {
            Dimension[] keys = new Dimension[] {
                Dimension.COUNTRY,
                Dimension.LANG,
                Dimension.DEVICE_TYPE,
                Dimension.DEVICE_MODEL,
                Dimension.OS,
                Dimension.OS_VERSION};

            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);
            Location location = getInstance().getLastLocation();
            if (location != null) {
                // Add location specific keys
                properties.put(Dimension.GEO_T, location.getTime());

                double lati = location.getLatitude();
                double longi = location.getLongitude();

                properties.put(Dimension.GEO_LATITUDE, lati);
                properties.put(Dimension.GEO_LONGITUDE, longi);
                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            }

            // Add tag specific keys
            properties.put(Dimension.TAG_NAME, tagName);
            properties.put(Dimension.TAG_VALUE, tagValue);
            properties.put(Dimension.TAG_DELTA, tagDelta);

            // With an action, the tag is tied to its action id (stored as EXPERIENCE) and its
            // campaign id; a null action leaves both keys out.
            if (action != null) {
                properties.put(Dimension.EXPERIENCE, action.getActionId());
                properties.put(Dimension.CAMPAIGN, action.getCampaignId());
            }

            result = track(Event.create("_tag", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    /**
     * Builds a "_push" event. A null appState throws on ordinal(), which is caught, so the method
     * returns false.
     */
    public boolean trackPush(boolean isRemote, String actionId, boolean fOpened, ApplicationState appState) {
        boolean result = false;

        try {

            Location lastLocation = getInstance().getLastLocation();
            Dimension[] keys = new Dimension[] {
                Dimension.COUNTRY,
                Dimension.LANG,
                Dimension.DEVICE_TYPE,
            };

            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);
            // Stores the enum's position, not its name, so reordering ApplicationState constants
            // changes the values recorded.
            properties.put(Dimension.APP_STATE, appState.ordinal());
            if (lastLocation != null) {
                // Add location specific keys
                properties.put(Dimension.GEO_T, lastLocation.getTime());

                double lati = lastLocation.getLatitude();
                double longi = lastLocation.getLongitude();

                properties.put(Dimension.GEO_LATITUDE, lati);
                properties.put(Dimension.GEO_LONGITUDE, longi);
                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            }

            properties.put(Dimension.PUSH_ORIGIN, isRemote ? "remote" : "local");
            // Stored as an integer flag: 1 when the push was opened, 0 otherwise.
            properties.put(Dimension.PUSH_OPENED, fOpened ? 1 : 0);
            if (actionId != null) {
                properties.put(Dimension.EXPERIENCE, actionId);
            }

            result = track(Event.create("_push", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;

    }

    /**
     * Passes a null url, so no ITEM is recorded for the action.
     */
    public boolean trackActionWithVerb(Action action, String verb) {
        return trackAction(action, verb, null);
    }

    /**
     * action.getExperience() runs outside any try, so a null action throws to the caller; an
     * action without an experience returns false without recording anything.
     */
    public boolean trackActionWithVerb(Action action, String verb, String url) {
        Experience e = action.getExperience();
        if (e != null) {
            return trackCampaignAction(e, verb, url, null, false);
        }

        return false;
    }

    public boolean trackActionWithTag(Action action, String verb, String tag, String value) {
        Experience e = action.getExperience();
        if (e != null) {
            return trackCampaignAction(e, verb, tag, value, false);
        }

        return false;
    }

    /**
     * Builds a "_proximity" event for a beacon without asking the Instance for device dimensions.
     * Zone and place ids come from the beacon itself.
     */
    public boolean trackProximity(String verb, MOCABeacon mb, MOCAProximity proximity, Double accuracy, Double dwellTimeSec) {
        boolean result = false;

        try {
            assert verb != null;
            assert mb != null;
            // mb is declared as a MOCABeacon, so this test fails only for null, and a null beacon
            // returns false.
            if (!(mb instanceof MOCABeacon)) {
                return false;
            }

            // A MOCABeacon that is not a Beacon throws ClassCastException here; the catch below
            // turns it into false.
            Beacon beacon = (Beacon)mb;
            String zoneId = beacon.getZoneId();
            String placeId = beacon.getPlaceId();
            Location lastLocation = getInstance().getLastLocation();

            Map<Dimension, Object> properties = new HashMap<Dimension, Object>();
            properties.put(Dimension.VERB, verb);
            properties.put(Dimension.BEACON, beacon.getId());
            // A missing zone or place is stored as an empty string, not as null.
            properties.put(Dimension.ZONE, zoneId == null ? "" : zoneId);
            properties.put(Dimension.PLACE, placeId == null ?  "" : placeId);
            if (lastLocation != null) {
                // Add location specific keys
                properties.put(Dimension.GEO_T, lastLocation.getTime());

                double lati = lastLocation.getLatitude();
                double longi = lastLocation.getLongitude();

                properties.put(Dimension.GEO_LATITUDE, lati);
                properties.put(Dimension.GEO_LONGITUDE, longi);
                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
            }

            // Unknown and null proximity both leave the key out, so a recorded PROXIMITY is always
            // a known ordinal.
            if (proximity != null && proximity != MOCAProximity.Unknown) {
                properties.put(Dimension.PROXIMITY, proximity.ordinal());
            }
            if (dwellTimeSec != null) {
                // longValue truncates: a dwell of 12.9 seconds is recorded as 12.
                properties.put(Dimension.VISIT_DWELL_TIME, dwellTimeSec.longValue());
            }

            result = track(Event.create("_proximity", properties));

        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    public boolean trackProximity(String verb, MOCABeacon beacon, MOCAProximity proximity) {
        return trackProximity(verb, beacon, proximity, null, null);
    }

    public boolean trackProximity(String verb, MOCABeacon beacon) {
        return trackProximity(verb, beacon, null, null, null);
    }

    /**
     * Records the end of a sighting as verb "sighting" with the dwell time and no proximity value.
     */
    public boolean trackEndProximitySighting(MOCABeacon beacon, double dwellTimeSec) {
        return trackProximity("sighting", beacon, null, null, dwellTimeSec);
    }

    /**
     * Place events carry only the verb, place id, fix time and geohash; latitude and longitude are
     * not stored here.
     */
    public boolean trackProximity(String verb, MOCAPlace place) {
        boolean result = false;

        try {
            assert verb != null;
            assert place != null;
            Location lastLocation = getInstance().getLastLocation();

            Map<Dimension, Object> properties = new HashMap<Dimension, Object>();
            properties.put(Dimension.VERB, verb);
            properties.put(Dimension.PLACE, place.getId());
            if (lastLocation != null) {
                // Add location specific keys
                properties.put(Dimension.GEO_T, lastLocation.getTime());
                double lati = lastLocation.getLatitude();
                double longi = lastLocation.getLongitude();

                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
            }

            result = track(Event.create("_proximity", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    /**
     * Zone events also record the id of the zone's place; a zone whose getPlace() returns null
     * throws, which is caught and reported as false.
     */
    public boolean trackProximity(String verb, MOCAZone zone) {
        boolean result = false;

        try {
            assert verb != null;
            assert zone != null;
            Location lastLocation = getInstance().getLastLocation();

            Map<Dimension, Object> properties = new HashMap<Dimension, Object>();
            properties.put(Dimension.VERB, verb);
            properties.put(Dimension.ZONE, zone.getId());
            properties.put(Dimension.PLACE, zone.getPlace().getId());

            if (lastLocation != null) {
                // Add location specific keys
                properties.put(Dimension.GEO_T, lastLocation.getTime());

                double lati = lastLocation.getLatitude();
                double longi = lastLocation.getLongitude();

                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
            }

            result = track(Event.create("_proximity", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    public boolean trackActive() {
        return true;
    }

    /**
     * Hands the event to storage without blocking and returns what addEventAsync reports; storage
     * exceptions become false.
     */
    public boolean track(Event e) {
        boolean result = false;

        if (_isRunning) {
            try {
                result = getStorage().addEventAsync(e);
            } catch (Exception ex) {
                // do nothing
            }
            return result;
        }

        return result;
    }

    public boolean trackCustom(String verb) {
        Event e = createCustomEvent(verb);
        return track(e);
    }

    /**
     * Each null argument leaves its field unset, so the shorter overloads below differ only in
     * which fields they fill. Example: trackCustom("buy", 9.5) sets only value1.
     */
    public boolean trackCustom(String verb, String category, String item, Number value1, Number value2) {

        Event e = createCustomEvent(verb);
        if (category != null) {
            e.setCategory(category);
        }
        if (item != null) {
            e.setItem(item);
        }
        if (value1 != null) {
            e.setValue(value1);
        }
        if (value2 != null) {
            e.setValue2(value2);
        }
        return track(e);
    }

    public boolean trackCustom(String verb, String category, String item, Number value1) {
        return trackCustom(verb, category, item, value1, null);
    }

    public boolean trackCustom(String verb, String category, String item) {
        return trackCustom(verb, category, item, null, null);
    }

    public boolean trackCustom(String verb, String item, Number value1) {
        return trackCustom(verb, null, item, value1, null);
    }

    public boolean trackCustom(String verb, String item) {
        return trackCustom(verb, null, item, null, null);
    }

    public boolean trackCustom(String verb, Number value) {
        return trackCustom(verb, null, null, value, null);
    }


    /**
     * Attaches the caller's map as custom properties; any other fields of the event are left
     * unset.
     */
    public boolean trackCustom(String verb, Map<String, Object> properties) {
        Event e = createCustomEvent(verb);
        e.setCustomProperties(properties);
        return track(e);
    }

    /**
     * Runs outside any try, so an exception from getPropertiesForKeys reaches the caller of
     * trackCustom instead of turning into false.
     */
    private Event createCustomEvent(String verb) {
        Dimension[] keys = new Dimension[]{
                Dimension.COUNTRY,
                Dimension.LANG,
                Dimension.DEVICE_TYPE,
                Dimension.DEVICE_MODEL,
                Dimension.OS,
                Dimension.OS_VERSION,
        };

        Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);
        Event e = Event.create("_custom", properties);
        e.setVerb(verb);
        return e;
    }

    /**
     * Builds an "_action" event for a campaign experience. The beacon, zone and place ids come
     * from the experience's trigger source, not from the caller.
     */
    public boolean trackCampaignAction(Experience exp,
                                       String verb,
                                       String item,
                                       String value,
                                       boolean displayed) {
        boolean result = false;

        try {
            assert(exp != null);

            Location lastLocation = getInstance().getLastLocation();
            Dimension[] keys = new Dimension[] {
                    Dimension.COUNTRY,
                    Dimension.LANG,
                    Dimension.DEVICE_TYPE,
                    Dimension.DEVICE_MODEL,
                    Dimension.OS,
                    Dimension.OS_VERSION};

            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);

            String beaconId = null;
            String zoneId = null;
            String placeId = null;

            // An experience without a trigger throws here, which is caught and reported as false.
            // A null source leaves all three ids null.
            TriggerSource source = exp.getTrigger().getSource();
            if (source != null) {
                if (source.hasBeacon()) {
                    beaconId = source.getBeacon().getId();
                }
                if (source.hasZone()) {
                    zoneId = source.getZone().getId();
                }
                if (source.hasPlace()) {
                    placeId = source.getPlace().getId();
                }
            }

            if (verb != null) {
                properties.put(Dimension.VERB, verb);
            }
            if (item != null) {
                properties.put(Dimension.ITEM, item);
            }
            if (value != null)  {
                properties.put(Dimension.VALUE, value);
            }
            // DISPLAYED is written only as 1; when displayed is false the key is left out.
            if (displayed) {
                properties.put(Dimension.DISPLAYED, 1);
            }
            properties.put(Dimension.CAMPAIGN, exp.getCampaignId());
            properties.put(Dimension.EXPERIENCE, exp.getId());
            // These three are stored even when null, so the map can hold null values for them.
            properties.put(Dimension.BEACON, beaconId);
            properties.put(Dimension.ZONE, zoneId);
            properties.put(Dimension.PLACE, placeId);

            if (lastLocation != null) {
                // Add location specific keys
                properties.put(Dimension.GEO_T, lastLocation.getTime());

                double lati = lastLocation.getLatitude();
                double longi = lastLocation.getLongitude();

                properties.put(Dimension.GEO_LATITUDE, lati);
                properties.put(Dimension.GEO_LONGITUDE, longi);
                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            }

            result = track(Event.create("_action", properties));
        } catch (Exception ex) {
            // do nothing
        }

        return result;
    }

    /**
     * getExperience is called outside a try, so a null action throws to the caller. An action with
     * no experience returns false.
     */
    public boolean trackAction(Action action, String verb) {
        Experience exp = action.getExperience();
        if (exp != null) {
            return trackCampaignAction(exp, verb, null, null, false);
        }

        return false;
    }

    public boolean trackAction(Action action, String verb, String url) {
        Experience exp = action.getExperience();
        if (exp != null) {
            return trackCampaignAction(exp, verb, url, null, false);
        }

        return false;
    }

    public boolean trackTagAction(Action action, String verb, String tag, String value) {
        Experience exp = action.getExperience();
        if (exp != null) {
            return trackCampaignAction(exp, verb, tag, value, false);
        }

        return false;
    }


    //  Track user seen action
    public boolean trackActionDisplayed(Action action, String verb, String url, Situation situation) {
        // Same as trackAction with a url, but marks the event with DISPLAYED = 1.
        Experience exp = action.getExperience();
        if (exp != null) {
            return trackCampaignAction(exp, verb, url, null, true);
        }

        return false;
    }

}
