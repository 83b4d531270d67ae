/*
 * Keeps one id-keyed map for every kind of registered object: places and their zones, beacons,
 * segments, campaigns, campaign groups, experiences, and anything added by raw id. Each getter
 * casts whatever is stored under the id to the requested type, so ids must be unique across kinds.
 * A campaign must be added before its experiences, and beacons and zones must be added before
 * trigger JSON that names them is parsed.
 */
package com.dortaro.moca.proximity.helpers;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Campaign;
import com.dortaro.moca.proximity.CampaignGroup;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class Resolver {
	
	/**
	 * One map holds all kinds, so a later add with an existing id replaces the earlier object,
	 * whatever its type.
	 */
	private final Map<String, Object> _map = new HashMap<String, Object>();
	
	public Resolver() {
	}
	
	public MOCAPlace getPlaceById(String id) {
		// Like every getter here, this returns null for an unknown id and throws
		// ClassCastException if the id belongs to an object of another type.
		return (MOCAPlace)_map.get(id);
	}

    public MOCABeacon getBeaconById(String id) {
        return (MOCABeacon)_map.get(id);
    }
    
    public MOCAZone getZoneById(String id) {
        return (MOCAZone)_map.get(id);
    }
    
    public Segment getSegmentById(String id) {
        return (Segment)_map.get(id);
    }
    
	public Campaign getCampaignById(String id) {
		return (Campaign)_map.get(id);
	}
	
	public CampaignGroup getCampaignGroupById(String id) {
		return (CampaignGroup)_map.get(id);
	}

    public void add(String id, Object object) {
        this._map.put(id, object);
    }
	
	/**
	 * Each zone of the place is registered under its own id, so zones never need a separate add
	 * call.
	 */
	public void add(Place place) {
		this._map.put(place.getId(), place);
        for (MOCAZone zone : place.getZones()) {
            _map.put(zone.getId(), zone);
        }
	}

    public void add(Segment segment) {
        this._map.put(segment.getId(), segment);
    }

    public void add(Beacon beacon) {
        this._map.put(beacon.getId(), beacon);
    }
	
	public void add(Campaign o) {
		this._map.put(o.getId(), o);
	}
	
	public void add(CampaignGroup o) {
		this._map.put(o.getId(), o);
	}
	
	public void add(Experience o) {
		// Experiences are only registered when their campaign is already known
		Campaign container = (Campaign)_map.get(o.getCampaignId());
		if(container==null) {
			// The experience is logged and dropped without being stored; the caller gets no
			// exception.
			MLog.w("Experience with invalid campaign id = " + o.getCampaignId());
		} else {
			this._map.put(o.getId(), o);
			container.addExperience(o);
		}
	}
	
}
