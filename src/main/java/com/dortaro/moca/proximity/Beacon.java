/*
 * Represents one configured beacon, built from JSON by fromJson and identified by a key derived
 * from its proximity UUID, major and minor. Scan results arrive through updateState, which records
 * the new proximity, accuracy and RSSI via internalSetState and then decides whether anything
 * changed. Proximity changes become listener events (begin and end of a sighting, entering and
 * leaving range, proximity change) and enter or exit calls on the owning zone. Equality and
 * hashing rely only on the key, so beacons can be looked up by it in maps.
 */
package com.dortaro.moca.proximity;

import android.location.Location;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.Strings;

import java.io.PrintStream;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon implements MOCABeacon
{

	private static final long DELAY_AFTER_BEACON_IS_UNKNOWN = 10*1000;

	private String _id;
	private long _createdAt;
	private UUID _proximityUUID;
	private int _major;
	private int _minor;
	private String _name;
	private String _code;
	private Location _geoLocation;
	private Zone _zone;
	private int _floor = 0;
	private int _rssi = -1;
	private String _provider;
	private String _key;
	
	private MOCARegionState _state;
	private MOCAProximity _proximity = MOCAProximity.Unknown;
	private MOCAProximity _prevProximity = MOCAProximity.Unknown;
	private double _accuracy = -1.0;
	private double _prevAccuracy = -1.0;
	
	private BeaconSettings _settings;
	
	private boolean _pendingUpdate = false;
	private Date _currentStateTime = new Date();
	/**
	 * Wall-clock ms at which the current sighting began; null while not sighting.
	 */
	private Long _sightingStartedAt;
	
	private ProximityEventListener _listener;

	public String getId() {
		return _id;
	}
	

	public UUID getProximityUUID() {
		return _proximityUUID;
	}

	public int getMajor() {
		return _major;
	}

	public int getMinor() {
		return _minor;
	}

	public String getName() {
		return _name;
	}
	

	public MOCAZone getZone() {
		return _zone;
	}
	
	public MOCAPlace getPlace() {
		return _zone != null ? _zone.getPlace() : null;
	}
	
	public String getZoneId() {
		return _zone != null ? _zone.getId() : null;
	}
	
	public String getPlaceId() {
		return _zone != null ? _zone.getPlace().getId() : null;
	}
	
	public MOCARegionState getState() {
		return _state;
	}
	
	public MOCAProximity getProximity() {
		return _proximity;
	}
	
	public MOCAProximity getPreviousProximity() {
		return _prevProximity;
	}
	
	public double getAccuracy() {
		return _accuracy;
	}
	
	public Location getLocation() {
		return _geoLocation;
	}
	

	public int getFloor() {
		return _floor;
	}


	public int getRssi() {
		return _rssi;
	}
	
	public double getPreviousAccuracy() {
		return _prevAccuracy;
	}
	
	public Date getCurrentStateTime() {
		return _currentStateTime;
	}
	
	
	/**
	 * Near and Immediate count as a sighting; Far and Unknown do not.
	 */
	public boolean isSighting() {
		return _proximity == MOCAProximity.Immediate || _proximity == MOCAProximity.Near;
	}

	/**
	 * Seconds since the sighting began, so a start 4500 ms ago gives 4.5; returns 0 when not
	 * sighting or when no start was recorded.
	 */
	public double getDwellTimeSeconds() {
		return isSighting() && _sightingStartedAt != null ? 
				(System.currentTimeMillis() - _sightingStartedAt) / 1000.0 : 0;
	}
	
	
	public void setListener(ProximityEventListener listener) {
		_listener = listener;
	}

	
	protected void setZone(Zone zone) {
		_zone = zone;
	}

	
	public void beginUpdate() {
		_pendingUpdate = true;
	}


	// Minimum change in accuracy, in meters, to report the beacon state
	// as changed
	final static double MIN_ACCURACY_CHANGE_METERS = 0.1;
	
	
	/**
	 * Returns true when proximity changed, or when proximity stayed the same, is not Unknown, and
	 * accuracy moved by more than 0.1 m. For example, Near at 1.00 m then Near at 1.25 m differs
	 * by 0.25 and reports a change, while 1.00 m to 1.05 m does not. A null state means the beacon
	 * was not seen and is treated as Unknown with accuracy -1.
	 */
	public boolean updateState(BeaconState beaconState) {
		boolean changed = false;
		_pendingUpdate = false;
		MOCAProximity prevProx = _proximity;

		MOCAProximity newProx;
		double newAcc;
		if(beaconState != null) {
			newProx = beaconState.getProximity();
			newAcc = beaconState.getAccuracy();
			internalSetState(beaconState);
		} else {
			newProx = MOCAProximity.Unknown;
			newAcc = -1;
			internalSetState(null);
		}
		
		if(prevProx != newProx) {
			transitionProximityFrom(prevProx, newProx);
			// The state time is reset only on a proximity change, not on an accuracy change.
			_currentStateTime = new Date();
			changed = true;
		} else {
			// _accuracy already holds the new value here, since internalSetState ran above, so
			// the prior accuracy is read from _prevAccuracy, which internalSetState saved.
			double prevAcc = _prevAccuracy;
			if(newProx != MOCAProximity.Unknown && Math.abs(newAcc - prevAcc) > MIN_ACCURACY_CHANGE_METERS) {
				transitionAccuracy(newProx, prevAcc, newAcc);
				changed = true;
			}
		}
					
		
		return changed;
	}
	
	
	/**
	 * The sighting start is stamped only when coming from Unknown or Far, so moving between Near
	 * and Immediate keeps the original start and dwell keeps counting. Range events follow
	 * separately: Unknown to known is an entry, known to Unknown is an exit, and any other
	 * known-to-known change is a proximity change. For example, Unknown to Near fires
	 * didBeginSighting, then didEnterRange and the zone's didEnterBeacon.
	 */
	private void transitionProximityFrom(MOCAProximity fromProximity, MOCAProximity toProximity) {
		if(toProximity == MOCAProximity.Near || toProximity == MOCAProximity.Immediate) {
			// Was not a sighting prior but now is
			if(fromProximity == MOCAProximity.Unknown || fromProximity == MOCAProximity.Far) {
				_sightingStartedAt = System.currentTimeMillis();
				if(_listener != null) _listener.didBeginSighting(this);
			}
		} else {
			// Was a sighting prior but not now
			if(_sightingStartedAt != null && _listener != null) {
				_listener.didEndSighting(this, (System.currentTimeMillis() - _sightingStartedAt) / 1000.0);
			}
			_sightingStartedAt = null;
		}		

		if(fromProximity == MOCAProximity.Unknown && toProximity != MOCAProximity.Unknown) {
			if(_listener != null) _listener.didEnterRange(this, toProximity);
			if(_zone != null) _zone.didEnterBeacon();
		} else if(fromProximity != MOCAProximity.Unknown && toProximity == MOCAProximity.Unknown) {
			if(_listener != null) _listener.didExitRange(this);
			if(_zone != null) _zone.didExitBeacon();
		} else if(toProximity != MOCAProximity.Unknown) {
			if(_listener != null) _listener.didBeaconProximityChange(this, fromProximity, toProximity);				
		}

	}
	
	
	private void transitionAccuracy(MOCAProximity newProx, double prevAcc, double newAcc) {
	}


	/**
	 * Saves the current proximity and accuracy as the previous values before overwriting them,
	 * which lets updateState compare against _prevAccuracy; a null state resets to Unknown, -1 and
	 * -1.
	 */
	void internalSetState(BeaconState newState) {
		_prevProximity = _proximity;
		_prevAccuracy = _accuracy;

		if(newState != null) {
			_proximity = newState.getProximity();
			_accuracy = newState.getAccuracy();
			_rssi = newState.getRssi();
		} else {
			_proximity = MOCAProximity.Unknown;
			_accuracy = -1;
			_rssi = -1;
		}
	}
	
	
	public void endUpdate() {
		_pendingUpdate = false;
	}


	/**
	 * beaconId, createdAt, config, and config's uuid and name are required and throw JSONException
	 * when absent; a malformed uuid makes UUID.fromString throw IllegalArgumentException. Other
	 * fields fall back to defaults, with major and minor at -1.
	 */
	public static Beacon fromJson(JSONObject json, Resolver resolver) throws JSONException {
		Beacon beacon = new Beacon();

		beacon.setId(json.getString("beaconId"));
		beacon.setCreatedAt(json.getLong("createdAt"));
		
		JSONObject cfgObj = json.getJSONObject("config");
		beacon.setProximityUUID(cfgObj.getString("uuid"));
		beacon.setName(cfgObj.getString("name"));
		beacon.setCode(cfgObj.optString("code"));
		beacon.setMajor(cfgObj.optInt("major", -1));
		beacon.setMinor(cfgObj.optInt("minor", -1));
		
		// Set location and floor, if provided
		try {
			JSONObject loc = json.getJSONObject("geoCoordinate");
			Location beaconLoc = new Location(cfgObj.optString("provider"));
			beaconLoc.setLatitude(loc.optDouble("latitude", 0));
			beaconLoc.setLongitude(loc.optDouble("longitude", 0));
			beaconLoc.setAltitude(loc.optDouble("altitude", 0));
			// optLong drops the fraction, so an accuracy of 2.7 becomes 2.
			beaconLoc.setAccuracy(loc.optLong("accuracy", 0));
			
			if(beaconLoc.getLongitude() != 0 && beaconLoc.getLatitude() != 0)
				beacon.setGeoLocation(beaconLoc);
			
			beacon.setFloor(loc.optInt("floor", 0));
		} catch(JSONException ignore) {
		}
		
		beacon.setProvider(cfgObj.optString("provider"));
				
		JSONObject settingsObj = json.optJSONObject("settings");
		if(settingsObj != null) {
			beacon.setSettings(BeaconSettings.fromJson(settingsObj));
		}
		
		// Connect beacon to the zone
		String zoneId = json.optString("zoneId");
		// optString gives the text "null" for a JSON null value, and that case is filtered out
		// here.
		if(zoneId != null && !zoneId.equals("null")) {
			Zone zone = (Zone) resolver.getZoneById(zoneId);
			if(zone != null) {
				zone.addBeacon(beacon);
			}
		}
		
		return beacon;
	}


	protected void setId(String id) {
		_id = id;
	}


	protected void setCreatedAt(long createdAt) {
		_createdAt = createdAt;
	}


	protected void setProximityUUID(String uuid) {
		_proximityUUID = UUID.fromString(uuid);
		updateKey();
	}


	protected void setName(String name) {
		_name = name;
	}


	protected void setCode(String code) {
		_code = code;
	}


	protected void setMajor(int major) {
		_major = major;
		updateKey();
	}


	protected void setMinor(int minor) {
		_minor = minor;
		updateKey();
	}


	protected void setGeoLocation(Location location) {
		_geoLocation = location;
	}


	protected void setFloor(int floor) {
		_floor = floor;
	}


	public BeaconSettings getSettings() {
		return _settings;
	}
	
	
	public void setSettings(BeaconSettings settings) {
		_settings =settings;
	}


	public void print(PrintStream ps) {
		print(ps, 0);
	}


	public void print(PrintStream ps, int indent) {
		Strings.indent(ps, indent);
		ps.println("Beacon " + _id + ", name: " + _name + ", code: " + _code);
	}

	
	@Override
	public String toString() {
		return "MOCABeacon {" + getName() + ", Code: " + _code + "}"; 
	}
	
	
	/**
	 * Called from each of the UUID, major and minor setters, so the key is rebuilt as fromJson
	 * sets them in turn and reaches its final value only after setMinor.
	 */
	protected void updateKey() {
		_key = BeaconKey.create(_proximityUUID, _major, _minor);
	}
	
	public String getBeaconKey() {
		return _key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Beacon)) return false;

		Beacon beacon = (Beacon) o;

		// Only the key is compared: two beacons with different ids but the same UUID, major and
		// minor are equal, and two beacons with null keys are equal too.
		if (_key != null ? !_key.equals(beacon._key) : beacon._key != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return _key != null ? _key.hashCode() : 0;
	}

	public boolean isIBeaconCompatible() {
		return !isNaoBeacon();
	}


	/**
	 * The provider match ignores case; a null provider is not NAO, so such a beacon counts as
	 * iBeacon compatible.
	 */
	public boolean isNaoBeacon() {
		return _provider != null && _provider.equalsIgnoreCase("NAOMICRO");
	}


	public String getProvider() {
		return _provider;
	}


	public void setProvider(String provider) {
		_provider = provider;
	}


	public String getCode() {
		return _code;
	}


}
