/*
 * Represents a place parsed from JSON, with an optional circular geofence and a list of zones, and
 * tracks whether the device is inside it. Zones report entry and exit through didEnterZone and
 * didExitZone, which work out the place state and pass it to updateState. updateState notifies the
 * listener on becoming Inside and on leaving Inside. Equality and hashing use only the id.
 */
package com.dortaro.moca.proximity;

import android.location.Location;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.location.GeoFence;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements MOCAPlace, Iterable<Zone> {
	
	private static final String MOCA_PLACE_CONFIG_KEY = "config";
	private static final String MOCA_PLACE_GEOFENCE_RADIUS_KEY = "radius";
	private static final String MOCA_PLACE_GEOFENCE_LONGI_KEY = "longitude";
	private static final String MOCA_PLACE_GEOFENCE_LATI_KEY = "latitude";
	private static final String MOCA_PLACE_GEOFENCE_TYPE_KEY = "type";
	private static final String MOCA_PLACE_GEOFENCE_KEY = "geoFence";
	private static final String MOCA_PLACE_DESCRIPTION_KEY = "description";
	private static final String MOCA_PLACE_NAME_KEY = "name";
	private static final String MOCA_PLACE_ID_KEY = "placeId";
	private static final String MOCA_PLACE_ZONES_KEY = "zones";
	
	private GeoFence _geoFence;
	private String _id;
	private String _name;
	private String _description;
	private List<Zone> _zones;
	private ProximityEventListener _listener;
	private MOCARegionState _previousState ;
	private MOCARegionState _currentState;

	/**
	 * A geofence is built only for type 0, from latitude, longitude and radius; any other type, or
	 * a missing geoFence object, leaves it null. Name, description and zones are required keys.
	 */
	public static Place fromJson(JSONObject json) throws JSONException {
		Place p = new Place();
		String id = json.getString(MOCA_PLACE_ID_KEY);
		p.setId(id);
		
		JSONObject cfgObj = json.getJSONObject(MOCA_PLACE_CONFIG_KEY);
		
		String name = cfgObj.getString(MOCA_PLACE_NAME_KEY);
		p.setName(name);
		
		String description = cfgObj.getString(MOCA_PLACE_DESCRIPTION_KEY);
		p.setDescription(description);
		
		JSONObject geoObj = cfgObj.optJSONObject(MOCA_PLACE_GEOFENCE_KEY);
		if (geoObj != null) {
			int fenceType = geoObj.getInt(MOCA_PLACE_GEOFENCE_TYPE_KEY);
			if (fenceType == 0) {
				double lati = geoObj.getDouble(MOCA_PLACE_GEOFENCE_LATI_KEY);
				double longi = geoObj.getDouble(MOCA_PLACE_GEOFENCE_LONGI_KEY);
				double radius = geoObj.getDouble(MOCA_PLACE_GEOFENCE_RADIUS_KEY);
				
				// The Location's provider string is empty; only its coordinates serve as the
				// centre of the fence.
				Location center = new Location("");
				center.setLatitude(lati);
				center.setLongitude(longi);
				p.setGeoFence(new GeoFence(center, radius));
			}
		}
		
		JSONArray arr = json.getJSONArray(MOCA_PLACE_ZONES_KEY);
		List<Zone> zones = loadZonesFromJson(p, arr);
		p.setZones(zones);
		
		p.setPreviousState(MOCARegionState.Unknown);
		p.setCurrentState(MOCARegionState.Unknown);
		
		return p;
	}

	/**
	 * Each zone is built with a reference to this place, so zone events can call back into it;
	 * array order is kept.
	 */
	private static List<Zone> loadZonesFromJson(Place p, JSONArray arr) throws JSONException {
		List<Zone> result = new LinkedList<Zone>();
		for (int i = 0; i < arr.length(); ++i) {
			JSONObject obj = arr.getJSONObject(i);
			Zone zone = Zone.fromJson(obj, p);
			result.add(zone);
		}
		return result;
	}

	protected Place() {
		_zones = new LinkedList<Zone>();
		_previousState = MOCARegionState.Unknown;
		_currentState = MOCARegionState.Unknown;
	}

	/**
	 * Any zone entry makes the place Inside; the zone argument itself is not consulted.
	 */
	public void didEnterZone(Zone z) {
		updateState(MOCARegionState.Inside);
	}
	
	/**
	 * Recomputes the place state from every zone after one leaves: a zone still Inside leaves the
	 * place unchanged, otherwise any Unknown zone makes it Unknown, and if neither applies it is
	 * Outside. For example, with zones Outside and Unknown, a place that was Inside becomes
	 * Unknown, and updateState still reports an exit.
	 */
	public void didExitZone(Zone z) {
		int unknowns = 0;
		for (Zone zone : _zones) {
			if (zone.getCurrentState() == MOCARegionState.Inside) {
				// there is one zone that is still inside
				return;
			}
			else if (zone.getCurrentState() == MOCARegionState.Unknown) {
				unknowns += 1;
			}
		}
		
		if (unknowns > 0) {
			updateState(MOCARegionState.Unknown);
		}
		else {
			// there is no zone that is inside
			updateState(MOCARegionState.Outside);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Place other = (Place) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		return true;
	}

	public MOCARegionState getCurrentState() {
		return _currentState;
	}

	public String getDescription() {
		return _description;
	}

	public MOCAGeoFence getGeoFence() {
		return _geoFence;
	}
	public String getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}

	/**
	 * Sums the beacons across all zones; with no zones the count is 0.
	 */
	public int getNumberOfBeacons() {
		int cnt = 0;
		for (Zone zone : _zones) {
			cnt += zone.getBeacons().size();
		}
		return cnt;
	}

	public MOCARegionState getPreviousState() {
		return _previousState;
	}

	/**
	 * Returns a new list typed as the public interface, so changes to it by callers do not alter
	 * _zones.
	 */
	public List<MOCAZone> getZones() {
		List<MOCAZone> result = new ArrayList<MOCAZone>(_zones.size());
		for (Zone z : _zones) {
			result.add(z);
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		return result;
	}

	/**
	 * Iterates the live internal list, unlike getZones.
	 */
	public Iterator<Zone> iterator() {
		return _zones.iterator();
	}

	public void setCurrentState(MOCARegionState currentState) {
		_currentState = currentState;
	}

	private void setDescription(String description) {
		_description = description;
	}

	public void setGeoFence(GeoFence geoFence) {
		_geoFence = geoFence;
	}
	
	private void setId(String id) {
		_id = id;
	}

	public void setListener(ProximityEventListener listener) {
		_listener = listener;
	}

	private void setName(String name) {
		_name = name;
	}

	public void setPreviousState(MOCARegionState previousState) {
		_previousState = previousState;
	}

	private void setZones(List<Zone> zones) {
		_zones = zones;
	}
	
	/**
	 * Without a listener the state still changes, just with no notification.
	 */
	void updateState(MOCARegionState newState) {
		// The state being left; an exit fires only when it was Inside.
		MOCARegionState prev = _currentState;
		// _previousState is overwritten on every call, even when the state is unchanged, so a
		// repeated update makes it equal to the current state.
		_previousState = _currentState;
		
		if (newState == _currentState) {
			// nothing to do	
		}
		else {
			_currentState = newState;
			if (_listener != null) {
				// Entering notifies from either Unknown or Outside, while a move from Outside to
				// Unknown notifies nothing.
				if (newState == MOCARegionState.Inside) {
					_listener.didEnterPlace(this);
				}
				else if (prev == MOCARegionState.Inside && newState != MOCARegionState.Inside) {
					_listener.didExitPlace(this);
				}
			}
		}
	}

	public void print(PrintStream ps) {
		print(ps, 0);
	}
	
	public void print(PrintStream ps, int indent) {
		ps.print("Place " + _id);
	}
	
	@Override
	public String toString() {
	    return "MOCAPlace {" + getName() + "}";
	}
}
