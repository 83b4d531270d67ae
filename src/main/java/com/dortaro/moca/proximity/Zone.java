/*
 * Represents a zone inside a Place, built from JSON, which derives an Inside, Outside or Unknown
 * region state from the proximities of its beacons. didEnterBeacon and didExitBeacon recompute
 * that state, and updateState reports real transitions first to the owning Place and then to the
 * ProximityEventListener. Nothing is reported until a listener has been set. Equality and hashing
 * depend only on the zone id.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Zone implements MOCAZone {
    private static final String MOCA_ZONE_CATEGORY_KEY = "category";
    private static final String MOCA_ZONE_ENABLED_KEY = "enabled";

    // NOTE: no use this key for now, but do not delete
    private static final String MOCA_ZONE_CREATED_AT = "createdAt";
    private static final String MOCA_ZONE_FLOOR_NUMBER = "floorNumber";
    private static final String MOCA_ZONE_ID_KEY = "zoneId";
    private static final String MOCA_ZONE_NAME_KEY = "name";
    private static final String MOCA_ZONE_CONFIG_KEY = "config";

    /**
     * Requires zoneId and a config object, and rejects an id that is empty or only spaces, such as
     * "  ". The name comes from config, while floorNumber and category are read from the top level
     * with defaults 0 and null. The state time starts at creation.
     */
    public static Zone fromJson(JSONObject json, Place place) throws JSONException {
        Zone zone = new Zone();

        String id = json.getString(MOCA_ZONE_ID_KEY);
        if(id == null || id.trim().length() == 0) {
            throw new JSONException("invalid zone id");
        }
        zone.setId(id);

        JSONObject cfg = json.getJSONObject(MOCA_ZONE_CONFIG_KEY);
        if(cfg == null) {
            throw new JSONException("invalid zone config");
        }

        String name = cfg.getString(MOCA_ZONE_NAME_KEY);
        zone.setName(name);
        zone.setPlace(place);
        zone.setFloorNumber(json.optInt(MOCA_ZONE_FLOOR_NUMBER, 0));
        zone.setCategory(json.optString(MOCA_ZONE_CATEGORY_KEY, null));
        zone.setCurrentStateTime(new Date());
        return zone;
    }

    private String _id;
    private String _category;
    private Place _place;
    private String _name;
    /**
     * Both states start as Unknown in the constructor.
     */
    private MOCARegionState _previousState;
    private MOCARegionState _currentState;
    private Date _currentStateTime;
    private List<MOCABeacon> _beacons = new LinkedList<>();
    private ProximityEventListener _listener;
    private int _floorNumber = 0;

    public Zone() {
        _beacons = new LinkedList<>();
        _previousState = MOCARegionState.Unknown;
        _currentState = MOCARegionState.Unknown;
    }

    /**
     * Returns false only for a null beacon. A beacon already linked to this zone is not added
     * twice but still returns true; any other beacon is linked to this zone and appended.
     */
    public boolean addBeacon(Beacon beacon) {
        boolean result = true;
        if(beacon == null) {
            result = false;
        } else if(beacon.getZone() == null
               || !(beacon.getZone().equals(this))){
            beacon.setZone(this);
            _beacons.add(beacon);
        }
        return result;
    }

    /**
     * Sets Inside as soon as any beacon has a known proximity; if none does, the state stays
     * unchanged.
     */
    protected void didEnterBeacon() {
        for(MOCABeacon mocaBeacon : _beacons) {
            if(mocaBeacon.getProximity() != MOCAProximity.Unknown) {
                this.updateState(MOCARegionState.Inside);
                break;
            }
        }
    }

    /**
     * Inside if any beacon still has a known proximity. Outside when the zone has beacons and all
     * are Unknown: three Unknown beacons give unknownCount 3, so the result is Outside. Unknown
     * only when the zone has no beacons.
     */
    protected void didExitBeacon() {
        int unknownCount = 0;
        for(MOCABeacon mocaBeacon : _beacons) {
            if(mocaBeacon.getProximity() != MOCAProximity.Unknown) {
                this.updateState(MOCARegionState.Inside);
                return;
            }
            unknownCount++;
        }
        if(unknownCount > 0) {
            this.updateState(MOCARegionState.Outside);
        } else {
            this.updateState(MOCARegionState.Unknown);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            Zone other = (Zone) obj;
            if (_id == null) {
                if (other._id != null) {
                    result = false;
                }
            } else if (!_id.equals(other._id)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public List<MOCABeacon> getBeacons() {
        // Returns the internal list itself, so changes made by callers affect this zone.
        return _beacons;
    }

    @Override
    public String getCategory() {
        return _category;
    }

    @Override
    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    @Override
    public int getFloorNumber() {
        return this._floorNumber;
    }

    @Override
    public String getId() {
        return _id;
    }

    public ProximityEventListener getListener() {
        return _listener;
    }

    @Override
    public String getName() {
        return this._name;
    }

    @Override
    public MOCAPlace getPlace() {
        return _place;
    }

    @Override
    public MOCARegionState getPreviousState() {
        return _previousState;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public Date getCurrentStateTime() {
        return this._currentStateTime;
    }

    public void setBeacons(List<MOCABeacon> beacons) {
        this._beacons = beacons;
    }

    public void setCategory(String category) {
        this._category = category;
    }

    public void setFloorNumber(int number) {
        this._floorNumber = number;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setListener(ProximityEventListener listener) {
        this._listener = listener;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setPlace(Place place) {
        this._place = place;
    }

    public void setCurrentStateTime(Date _currentStateTime) {
        this._currentStateTime = _currentStateTime;
    }

    /**
     * _previousState is overwritten on every call, even without a change, so after Inside is set
     * twice both states read Inside. The time and any notifications change only on a real
     * transition, and only when a listener is set. The Place hears of it before the listener. An
     * exit is reported only when leaving Inside, so a change from Unknown to Outside is silent.
     */
    private void updateState(MOCARegionState newState) {
        MOCARegionState oldState = _currentState;
        _previousState = _currentState;

        if(newState != _currentState) {
            _currentStateTime = new Date();
            _currentState = newState;

            if(_listener != null) {
                if(newState == MOCARegionState.Inside) {
                    if(_place != null) {
                        _place.didEnterZone(this);
                    }
                    _listener.didEnterZone(this);
                } else {
                    if(oldState == MOCARegionState.Inside && newState != MOCARegionState.Inside) {
                        if(_place != null) {
                            _place.didExitZone(this);
                        }
                        _listener.didExitZone(this);
                    }
                }
            }
        }
    }

}
