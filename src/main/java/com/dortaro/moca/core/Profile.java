/*
 * Keeps one app instance's profile: SDK-managed properties, custom properties, tags, beacon and
 * place visit history, and the last known location, all persisted through a StorageManager in
 * separately named containers. getOrCreateInstanceProfile first tries to rebuild the profile from
 * storage; if the stored auto properties lack an entity id or any load step throws, it builds a
 * fresh profile with zeroed counters instead. Both paths end in updateProperties, which refreshes
 * device and app fields and queues a write of the whole auto container. Most mutators change the
 * in-memory state first and then queue an async write, while serialize merges everything into one
 * container.
 */
package com.dortaro.moca.core;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.history.BeaconHistory;
import com.dortaro.moca.history.BeaconHistoryCollection;
import com.dortaro.moca.history.PlaceHistory;
import com.dortaro.moca.history.PlaceHistoryCollection;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.history.TagCollection;
import com.dortaro.moca.utils.AdSupport;
import com.dortaro.moca.utils.GeoHashUtils;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Profile {
	
	/**
	 * Each of these names a separate storage container; tags are stored under
	 * Dimension.TAGS.name() rather than a field here.
	 */
	private final String _autoContainer = "profile";
	private final String _customContainer = "custom-profile";
	private final String _hBeaconsContainer = "hbeacons";
	private final String _hPlacesContainer = "hplaces";
	/**
	 * Replaced wholesale by the loaded container when a stored profile is found, so its contents
	 * are whatever storage held plus the refreshed fields.
	 */
	private PropertyContainer _autoProps;
	private PropertyContainer _customProps;
	private TagCollection _tags;

	private BeaconHistoryCollection _hBeacons;
	private PlaceHistoryCollection _hPlaces;
	
	/**
	 * Stays null until setLastLocation is called or loadLastLocation finds complete stored GEO
	 * fields.
	 */
	private Location _lastLocation;
	private StorageManager _storage;
	
	/**
	 * Starts every part empty; callers must then fill it either through initAutoProperties or
	 * through the load methods.
	 */
	private Profile(StorageManager storage) {
		_storage = storage;
		_autoProps = new PropertyContainer();
		_customProps = new PropertyContainer();
		_tags = new TagCollection();
		_hBeacons = BeaconHistoryCollection.newCollection();
		_hPlaces = PlaceHistoryCollection.newCollection();
		_lastLocation = null;
	}
	
	/**
	 * A null result from loadProfile, whether storage was empty or loading failed, falls through
	 * to creating a fresh profile for the same instance id.
	 */
	protected static Profile getOrCreateInstanceProfile(String instanceId, StorageManager storage) {
		Profile p = loadProfile(instanceId, storage);
		if (p == null) {
			p = createNew(instanceId, storage);
		}
		return p;
	}
	
	/**
	 * initAutoProperties must run before updateProperties, because updateProperties ends by
	 * persisting the whole auto container, defaults included.
	 */
	private static Profile createNew(String instanceId, StorageManager storage) {
		Profile profile = new Profile(storage);
		profile.initAutoProperties(instanceId);
		profile.updateProperties();
		return profile;
	}
	
	/**
	 * loadProperties must succeed first: it installs the stored auto container, which
	 * loadLastLocation then reads its GEO fields from. Any exception from a later step is logged
	 * and turns the result into null, so the caller creates a new profile.
	 */
	private static Profile loadProfile(String instanceId, StorageManager storage) {
		Profile profile = null;
		try {
			profile = new Profile(storage);
			if (!profile.loadProperties()) {
				profile = null;
			}
			else {
				profile.loadCustomProperties();
				profile.loadTags();
				profile.loadBeaconHistory();
				profile.loadPlaceHistory();
				profile.loadLastLocation();
				profile.updateProperties();
			}
		}
		catch (Exception ex) {
			MLog.e("Load profile failed. Recovering...", ex);
			profile = null;
		}
		return profile;
	}
	
	/**
	 * Counters start at 0L so the increment methods read a real value; the time fields and user id
	 * start as explicit nulls.
	 */
	private void initAutoProperties(String instanceId) {
		_autoProps.setProperty(Dimension.TYPE, "instance");
		_autoProps.setProperty(Dimension.ENTITY_ID, instanceId);
		_autoProps.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
		_autoProps.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
		_autoProps.setProperty(Dimension.SESSION, 0L);
		_autoProps.setProperty(Dimension.SESSION_LENGTH, 0L);
		_autoProps.setProperty(Dimension.SUM_SESSION_LENGTHS, 0L);
		
		_autoProps.setProperty(Dimension.PUSH_DISPLAYED, 0L);
		_autoProps.setProperty(Dimension.PUSH_OPENED, 0L);
		_autoProps.setProperty(Dimension.PUSH_RECEIVED, 0L);
		
		_autoProps.setProperty(Dimension.LAST_PUSH_T, null);
		_autoProps.setProperty(Dimension.LAST_ACTION_T, null);
		_autoProps.setProperty(Dimension.LAST_SESSION_T, null);
		_autoProps.setProperty(Dimension.USER_ID, null);
	}
	
	/**
	 * Runs on every load as well as on creation, so the timestamps and the device, app and network
	 * fields always describe the current launch rather than the stored one.
	 */
	private void updateProperties() {
		long nowTs = System.currentTimeMillis();
		_autoProps.setProperty(Dimension.TIMESTAMP, nowTs);
		_autoProps.setProperty(Dimension.LOCAL_TIMESTAMP, SystemInfo.getLocalTimestampNow());
		_autoProps.setProperty(Dimension.MOCA_VERSION, MOCA.getVersion());
		_autoProps.setProperty(Dimension.APP_NAME, SystemInfo.getAppName());
		_autoProps.setProperty(Dimension.APP_VERSION, SystemInfo.getAppVersion());
		_autoProps.setProperty(Dimension.APP_BUNDLE_ID, SystemInfo.getAppBundleId());
		_autoProps.setProperty(Dimension.APP_VENDOR_ID, SystemInfo.getAppVendorId());
		_autoProps.setProperty(Dimension.PUSH_PROVIDER, SystemInfo.getPushProvider());
		_autoProps.setProperty(Dimension.DEVICE_ID, SystemInfo.getDeviceId());
		_autoProps.setProperty(Dimension.DEVICE_TYPE, SystemInfo.getDeviceType());
		_autoProps.setProperty(Dimension.DEVICE_MODEL, SystemInfo.getDeviceModel());
		_autoProps.setProperty(Dimension.DEVICE_NAME, SystemInfo.getDeviceName());
		_autoProps.setProperty(Dimension.SCREEN_WIDTH, SystemInfo.getScreenWidth());
		_autoProps.setProperty(Dimension.SCREEN_HEIGHT, SystemInfo.getScreenHeight());
		_autoProps.setProperty(Dimension.SCREEN_SCALE, SystemInfo.getScreenScale());
		_autoProps.setProperty(Dimension.OS, SystemInfo.getSystemName());
		_autoProps.setProperty(Dimension.OS_VERSION, SystemInfo.getSystemVersion());
		_autoProps.setProperty(Dimension.COUNTRY, SystemInfo.getCountry());
		_autoProps.setProperty(Dimension.LANG, SystemInfo.getLanguage());
		_autoProps.setProperty(Dimension.LOCAL_TIME_ZONE, SystemInfo.getLocalTimeZoneAbbreviation());
		_autoProps.setProperty(Dimension.CARRIER, SystemInfo.getCarrierName());
		_autoProps.setProperty(Dimension.CARRIER_COUNTRY, SystemInfo.getCarrierCountry());
		_autoProps.setProperty(Dimension.NEWTORK_NAME, SystemInfo.getCurrentNetworkName());
		_autoProps.setProperty(Dimension.NETWORK_COUNTRY, SystemInfo.getCurrentNetworkCountry());
		_autoProps.setProperty(Dimension.WIFI_NAME, SystemInfo.getCurrentWifiName());
		_autoProps.setProperty(Dimension.CONNECTIVITY, SystemInfo.getCurrentConnectivity());
		_autoProps.setProperty(Dimension.LOCATION_STATUS, SystemInfo.getLocationStatus());
		_autoProps.setProperty(Dimension.PUSH_STATUS, SystemInfo.getPushStatus());

		// async get advertising id
		AdSupport.getAdvertisingIdentifier(MOCA.getApplicationContext(), new MOCACallback<String>() {
			@Override
			public void success(String result) {
				_autoProps.setProperty(Dimension.AD_ID, result);
				_storage.setPropertyAsync(_autoContainer, Dimension.AD_ID, result);
			}

			@Override
			public void failure(MOCAException ex) {}
		});
		persistAutoProperties();
	}
	
	/**
	 * A stored container counts as a profile only if it is non-empty and has ENTITY_ID; otherwise
	 * _autoProps keeps the empty container from the constructor and false is returned.
	 */
	private boolean loadProperties() throws IOException {
		boolean loaded;
		PropertyContainer pc = _storage.loadProperties(_autoContainer);
		if (pc.size() > 0 && pc.containsProperty(Dimension.ENTITY_ID)) {
			_autoProps = pc;
			loaded = true;
		}
		else {
			loaded = false;
		}
		return loaded;
	}
	
	private void loadCustomProperties() throws IOException {
		_customProps = _storage.loadProperties(_customContainer);
	}
	
	/**
	 * Builds the collection completely before assigning it, so a throw while building leaves _tags
	 * untouched; a null map gives an empty collection.
	 */
	private void loadTags() throws IOException {
		final TagCollection tc = new TagCollection();
		Map<String, PropertyContainer> data = _storage.loadCollection(Dimension.TAGS.name());
		if (data != null) {
			for (PropertyContainer pc: data.values()) {
				Tag tag = new Tag(pc);
				tc.addTag(tag);
			}
		}
		_tags = tc;
	}
	
	/**
	 * Same pattern as loadTags: each stored entry becomes one BeaconHistory, and a null map yields
	 * an empty collection.
	 */
	private void loadBeaconHistory() throws IOException {
		final BeaconHistoryCollection bh = new BeaconHistoryCollection();
		Map<String, PropertyContainer> data = _storage.loadCollection(_hBeaconsContainer);
		if (data != null) {
			for (PropertyContainer pc: data.values()) {
				BeaconHistory history = new BeaconHistory(pc);
				bh.add(history);
			}
		}
		_hBeacons = bh;
	}
	
	/**
	 * Each stored entry becomes one PlaceHistory; the field is replaced only after every entry has
	 * been read.
	 */
	private void loadPlaceHistory() throws IOException {
		PlaceHistoryCollection collection = new PlaceHistoryCollection();
		Map<String, PropertyContainer> data = _storage.loadCollection(_hPlacesContainer);
		if (data != null) {
			for (PropertyContainer pc: data.values()) {
				PlaceHistory history = new PlaceHistory(pc);
				collection.add(history);
			}
		}
		_hPlaces = collection;
	}
	
	/* -----------------
	 *  Auto Properties
	 * -----------------
	 */
	public Map<Dimension, Object> getPropertiesForKeys(Dimension ...dim) {
		// Only dimensions present in the auto properties appear in the map. For example, asking
		// for SESSION and AD_ID before the advertising id callback has run returns just SESSION
		// with 0.
		Map<Dimension, Object> result = new HashMap<>();
		for (Dimension d: dim) {
			final String dimName = d.getName();
			if (_autoProps.containsProperty(dimName)) {
				Object value = _autoProps.getProperty(dimName);
				result.put(d, value);
			}
		}
		return result;
	}
	
	/**
	 * Missing values read as 0.
	 */
	public long getLongProperty(Dimension dim) {
		return _autoProps.getLongProperty(dim, 0);
	}
	
	public long getLongProperty(Dimension dim, long defaultValue) {
		return _autoProps.getLongProperty(dim, defaultValue);
	}
	
	public void setProperty(Dimension dim, Object value) {
		setProperty(dim, value, true);
	}
	
	/**
	 * With persist false the change lives only in memory and is lost on the next load unless some
	 * later write persists the auto container.
	 */
	public void setProperty(Dimension dim, Object value, boolean persist) {
		_autoProps.setProperty(dim, value);
		if (persist) {
			_storage.setPropertyAsync(_autoContainer, dim, value);
		}
	}
	
	/**
	 * Delegates to setProperty with persist true; the value is stored as given.
	 */
	public void setLongProperty(Dimension dim, Object value) {
		setProperty(dim, value, true);
	}
	
	public long getSessionNumber() {
		return _autoProps.getLongProperty(Dimension.SESSION, 0);
	}
	
	public Date getBirthDay() {
		// Returns null when no birthday is stored.
		return _autoProps.getDateProperty(Dimension.BIRTHDAY, null);
	}
	
	
	/* --------
	 *   Tags
	 * --------
	 */
	public Set<MOCATag> getTags() {
		return _tags.asSet();
	}
	
	public String[] getTagNames() {
		return _tags.getTagNames();
	}
	
	/**
	 * Fetches or creates the tag, bumps it with inc, and upserts its serialized form under its
	 * name. The boolean comes from the storage call, not from whether the tag was new.
	 */
	public boolean addTag(String tagName) {
		if (tagName == null || tagName.length() == 0) {
			throw new IllegalArgumentException("Invalid tag name");
		}
		final Tag tag = _tags.add(tagName);
		tag.inc();
		return _storage.upsertCollectionObjectAsync(Dimension.TAGS.name(), tagName, tag.serialize());
	}
	
	/**
	 * Storage is touched only when the tag existed; otherwise nothing is written and null is
	 * returned.
	 */
	public MOCATag removeTag(String tagName) {
		if (tagName == null || tagName.length() == 0) {
			throw new IllegalArgumentException("Invalid tag name");
		}
		MOCATag tag = _tags.removeTag(tagName);
		if (tag != null) {
			_storage.removeCollectionObjectAsync(Dimension.TAGS.name(), tagName);
		}
		return tag;
	}
	
	/**
	 * An update expression that updateValue rejects is logged and returns false without any
	 * storage write.
	 */
	public boolean addTag(String tagName, String value) {
		if (tagName == null || tagName.length() == 0) {
			throw new IllegalArgumentException("Invalid tag name");
		}
		if (value == null) {
			throw new IllegalArgumentException("Invalid tag update expression");
		}
		final Tag tag = _tags.add(tagName);
		
		boolean saved;
		if (!tag.updateValue(value)) {
			MLog.w("Invalid tag operation: '" + value + "'");
			saved = false;
		}
		else {
			saved = _storage.upsertCollectionObjectAsync(Dimension.TAGS.name(), tagName, tag.serialize());
		}
		return saved;
	}
	
	public boolean containsTag(String tag) {
		return _tags.containsTag(tag);
	}
	
	public Double getTagValue(String tagName) {
		return _tags.getTagValue(tagName);
	}
	
	/* -----------------
	 *   Location
	 * -----------------
	 */
	public void loadLastLocation() {
		// Cleared first so that incomplete stored data yields null instead of a stale location.
		_lastLocation = null;
		Long t = _autoProps.getLongProperty(Dimension.GEO_T);
		// GEO_T, latitude and longitude must all be stored; altitude, accuracy and speed are
		// optional and applied only when present.
		if (t != null) {
			Double lat = _autoProps.getDoubleProperty(Dimension.GEO_LATITUDE);
			if (lat != null) {
				Double lon = _autoProps.getDoubleProperty(Dimension.GEO_LONGITUDE);
				if (lon != null) {
					// The location is built with a null provider.
					Location loc = new Location((String) null);
					loc.setLatitude(lat);
					loc.setLongitude(lon);
					Double alt = _autoProps.getDoubleProperty(Dimension.GEO_ALTITUDE);
					if (alt != null) {
						loc.setAltitude(alt);
					}
					Double accuracy = _autoProps.getDoubleProperty(Dimension.GEO_ACCURACY);
					if (accuracy != null) {
						loc.setAccuracy(accuracy.floatValue());						
					}
					Double speed = _autoProps.getDoubleProperty(Dimension.GEO_SPEED);
					if (speed != null) {
						loc.setSpeed(speed.floatValue());
					}
					_lastLocation = loc;
				}
			}
		}
	}
	
	public Location getLastLocation() {
		return _lastLocation;
	}
	
	/**
	 * Each field is persisted through its own setProperty call, and LOCATION_STATUS is refreshed
	 * alongside because a location fix was just received.
	 */
	public void setLastLocation(Location loc) {
		assert(loc != null);
		_lastLocation = loc;
		setProperty(Dimension.GEO_T, loc.getTime(), true);
		setProperty(Dimension.GEO_LATITUDE, loc.getLatitude(), true);
		setProperty(Dimension.GEO_LONGITUDE, loc.getLongitude(), true);
		setProperty(Dimension.GEO_ALTITUDE, loc.getAltitude(), true);
		setProperty(Dimension.GEO_SPEED, loc.getSpeed(), true);
		setProperty(Dimension.GEO_HASH, GeoHashUtils.encode(loc), true);
		setProperty(Dimension.GEO_ACCURACY, loc.getAccuracy(), true);
		setProperty(Dimension.LOCATION_STATUS, SystemInfo.getLocationStatusEnabled(), true);
	}
	
	/* -----------------
	 *   Push Token
	 * -----------------
	 */
	
	/**
	 * Set push token.
	 * 
	 * @return <code>true</code> if token has changed
	 */
	public boolean setPushToken(String token) {
		// Compares against the stored token: null to null and "a" to "a" are unchanged, while "a"
		// to null or "a" to "b" count as changes. The new token is stored even when it is
		// unchanged.
		boolean changed = false;
		String prevToken = this.getPushToken();
		if (token != null) {
			if (!token.equals(prevToken)) {
				changed = true;
			}
		}
		else {
			if (prevToken != null) {
				changed = true;
			}
		}
		this.setProperty(Dimension.PUSH_TOKEN, token, true);
		
		// update push status
		if (token == null || token.isEmpty()) {
			_autoProps.setProperty(Dimension.PUSH_STATUS, "disabled");
		}
		else {
			_autoProps.setProperty(Dimension.PUSH_STATUS, "enabled");
		}
		return changed;
	}
	
	public String getPushToken() {
		return _autoProps.getStringProperty(Dimension.PUSH_TOKEN);
	}
	
	/* -----------------
	 *    Ad Id
	 * -----------------
	 */
	public String getAdId() {
		return _autoProps.getStringProperty(Dimension.AD_ID);
	}
	
	/* -----------------
	 *    Custom Props
	 * -----------------
	 */
	public void setCustomProperty(String key, Object value) {
		// A key made only of whitespace, such as "  ", is rejected just like null or empty.
		if (key == null || key.trim().length() == 0) {
			throw new IllegalArgumentException("Custom property key must not be null or empty");
		}
		_customProps.setProperty(key, value);
		_storage.setPropertyAsync(_customContainer, key, value);
	}
	
	public Object getCustomProperty(String key) {
		return _customProps.getProperty(key);
	}
	
	public Set<String> customPropertySet() {
		return _customProps.propertySet();
	}
	
	public boolean containsCustomProperty(String key) {
		return _customProps.containsProperty(key);
	}
	
	public Object getProperty(String key) {
		return _autoProps.getProperty(key);
	}
	
	public Set<String> propertySet() {
		return _autoProps.propertySet();
	}
	
	public boolean containsProperty(String key) {
		return _autoProps.containsProperty(key);
	}
	
	@Override
	public String toString() {
		// Histories are reported only by their sizes, not their entries.
		String autoStr   = _autoProps.toString();
		String customStr = _customProps.toString();
		String tagsStr   = _tags.toString();
		String beaconStr = "/* ---- beacon history: " + _hBeacons.size() + " ---- */\n";
		String placeStr  = "/* ---- place history: " + _hPlaces.size() + " ---- */\n";
		return "Profile {\n" + "/* ---- auto ---- */\n" + autoStr
				+ "/* ---- custom ---- */\n" + customStr
				+ "/* ---- tags ---- */\n" + tagsStr
				+ beaconStr
				+ placeStr
				+ "\n}\n";
	}
		
	private void persistAutoProperties() {
		// Queues a write of every auto property at once, unlike setProperty, which writes one
		// dimension at a time.
		_storage.setPropertiesAsync(_autoContainer, _autoProps);
	}
	
	/**
	 * Returns a flat copy of the auto properties with the custom properties and tags nested as
	 * maps under CUSTOM and TAGS.
	 */
	public PropertyContainer serialize() {
		updateDynamicProperties();
		PropertyContainer result = new PropertyContainer();
		result.putAll(_autoProps);
		result.setProperty(Dimension.CUSTOM, _customProps.asValueMap());
		result.setProperty(Dimension.TAGS, _tags.asValueMap());
		return result;
	}
	
	private void updateDynamicProperties() {
	}
	
	/* -----------------------------
	 *   Updates on events
	 * -----------------------------
	 */
	public void didEnterBeacon(String beaconId) {
		// Enter and exit events are written only when the history reports shouldSave, whereas
		// sighting and action events below are always written.
		BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
		h.enterRange();
		if (h.shouldSave()) {
			_storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
		}
	}
	
	public void didExitBeacon(String beaconId) {
		BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
		h.exitRange();
		if (h.shouldSave()) {
			_storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
		}
	}
	
	public void didBeginSighting(String beaconId) {
		BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
		h.beginSighting();
		_storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
	}
	
	public void didEndSighting(String beaconId, double dwellTimeSec) {
		BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
		// The dwell time is truncated to whole seconds, so 12.9 is recorded as 12.
		h.endSighting((long) dwellTimeSec);
		_storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
	}
	
	public void didFiredAction(String beaconId) {
		BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
		h.actionFired();
		_storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
		// LAST_ACTION_T is set only in memory and is not written to storage here.
		_autoProps.setProperty(Dimension.LAST_ACTION_T, System.currentTimeMillis());
	}
	
	public void didEnterPlace(String placeId) {
		// Place events are upserted on every enter and exit, with no shouldSave check.
		PlaceHistory h = _hPlaces.getOrCreateHistoryById(placeId);
		h.enterRange();
		_storage.upsertCollectionObjectAsync(_hPlacesContainer, placeId, h.serialize());
	}
	
	public void didExitPlace(String placeId) {
		PlaceHistory h = _hPlaces.getOrCreateHistoryById(placeId);
		h.exitRange();
		_storage.upsertCollectionObjectAsync(_hPlacesContainer, placeId, h.serialize());
	}
	
	public void didEnterZone(String zoneId) {
	}
	
	public void didExitZone(String zoneId) {
	}
	
	public void didReceivedPush() {
		// The counter is read with a default of 0, incremented and persisted; a stored 4 becomes
		// 5.
		long nPushes = getLongProperty(Dimension.PUSH_RECEIVED, 0) + 1;
		setLongProperty(Dimension.PUSH_RECEIVED, nPushes);
	}
	
	public void didDisplayedPush(String actionId) {
		long now = System.currentTimeMillis();
		// LAST_PUSH_T stays in memory, while the displayed count is persisted.
		_autoProps.setProperty(Dimension.LAST_PUSH_T, now);
		long pushes = getLongProperty(Dimension.PUSH_DISPLAYED, 0) + 1;
		setLongProperty(Dimension.PUSH_DISPLAYED, pushes);
		if (actionId != null) {
			// last action time from push
			_autoProps.setProperty(Dimension.LAST_ACTION_T, now);
		}
	}
	
	public void didOpenedPush(String actionId) {
		long now = System.currentTimeMillis();
		// Opening a push updates both push and action times in memory; only the open count is
		// persisted.
		_autoProps.setProperty(Dimension.LAST_PUSH_T, now);
		_autoProps.setProperty(Dimension.LAST_ACTION_T, now);
		long opens = getLongProperty(Dimension.PUSH_OPENED, 0) + 1;
		setLongProperty(Dimension.PUSH_OPENED, opens);
	}
}
