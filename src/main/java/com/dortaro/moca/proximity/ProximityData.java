/*
 * Holds one parsed proximity data set: places, beacons, segments, campaign groups, campaigns and
 * experiences. The JSON constructor checks the version, keeps the raw text and digest for
 * equality, then loads each list in a fixed order. Every item that parses is added to one shared
 * resolver, which is passed to later parsers. Bad entries are logged and dropped instead of
 * failing the whole load. Lookups scan the lists in order, and setListener must be called after
 * loading to wire listeners into places, zones, beacons and triggers.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.BaseTrigger;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.SegmentParser;
import com.dortaro.moca.utils.MLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsultes all structure with all proximity data receeived from server.
 */
public class ProximityData {
	private List<Place> _places;
	private List<Beacon> _beacons;
	private List<Campaign> _campaigns;
	private List<CampaignGroup> _campaignGroups;
	private List<Segment> _segments;
	private List<Experience> _experiences;
	private String _version;
	private Long _createdAt;
    private String _digest;
    /**
     * Text of the JSON object this data was loaded from; equals and hashCode use it when digests
     * do not settle the question.
     */
    private String _json;
    /**
     * Receives each item as it is loaded and is handed to the parsers that run after it.
     */
    private Resolver _resolver;

    private ProximityEventListener _listener;

	/**
	 * Constructs an empty ProximityData object.
	 */
    public ProximityData() {
        // With no source JSON, the digest and text stay null, so two empty instances compare equal
        // through the JSON fallback in equals.
        _digest = null; // unknown
        _json = null; // unknown
        _resolver = new Resolver();

        _places = new LinkedList<Place>();
        _beacons = new LinkedList<Beacon>();
        _segments = new LinkedList<Segment>();
        _campaigns = new LinkedList<Campaign>();
        _campaignGroups = new LinkedList<CampaignGroup>();
        _experiences = new LinkedList<Experience>();
    }

	/**
	 * Constructs a ProximityData object and populate it with
	 * elements from the given json object.
	 * 
	 * @param json JSON object with ProximityData structure.
	 * @throws JSONException if data cannot be loaded because invalid json or
	 * 					     missing required fields
	 */
	public ProximityData(JSONObject json) throws JSONException {
		// Fields have no initializers on this path, so anything loadFromJson skips keeps its Java
		// default of null.
		loadFromJson(json);
	}

    public ProximityEventListener getListener() {
        return _listener;
    }

    public String toJSONString() {
        return _json;
    }

    public String getDigest() {
        return _digest;
    }

    /**
     * Pushes the listener down to every place, each zone in it, every beacon and each trigger, so call it again
     * after the lists are replaced or new items will not report events.
     */
    public void setListener(ProximityEventListener listener) {
        _listener = listener;
        if (_places != null)
            for (Place place : _places) {
                place.setListener(listener);
                for (Zone zone : place)
                    zone.setListener(listener);
            }
        if (_beacons != null)
            for (Beacon beacon: _beacons)
                beacon.setListener(listener);
        if (_experiences != null)
            for (Experience exp : _experiences)
                if (exp.getTrigger() instanceof BaseTrigger)
                    ((BaseTrigger) exp.getTrigger()).setListener(listener);
    }

	public String getVersion() {
		return _version;
	}

	public Long getCreatedAt() {
		return _createdAt;
	}

	public List<Beacon> getBeacons() {
		return _beacons;
	}

	public List<Place> getPlaces() {
		return _places;
	}

	public List<Campaign> getCampaigns() {
		return _campaigns;
	}

    public List<CampaignGroup> getCampaignGroups() { return _campaignGroups; }

    public List<Experience> getExperiences() {
		return _experiences;
	}
	
	public List<Segment> getSegments() {
		return _segments;
	}

    public Resolver getResolver() {
        return _resolver;
    }

	/**
	 * Gets all beacons from proximity data with the given UUID.
	 * 
	 * @param uuid UUID of the beacon
	 * @return List of beacons in current ProximityData with the given UUID
	 */
	public List<Beacon> findBeaconsWithUuid(UUID uuid) {
        // Sized for the worst case where every beacon matches; a null uuid matches nothing because
        // equals(null) is false.
        List<Beacon> result = new ArrayList<Beacon>(_beacons.size());

        for (Beacon b : _beacons) {
            if (b.getProximityUUID().equals(uuid))
            result.add(b);
        }
        return result;
	}

	/**
     * Gets all places with geofence from proximity data.
     *
     * @return List of places in current ProximityData with geofence defined
     */
    public List<Place> getPlacesWithGeofence() {

        List<Place> result = new ArrayList<Place>(_places.size());

        for (Place p : _places)
            if (p.getGeoFence() != null)
                result.add(p);
        return result;
    }

    /**
     * Get the geofences from the current proximity data
     *
     * @return List of MOCAGeoFence objects
     */
    public List<MOCAGeoFence> getGeofences() {

        // Uses the same filter as getPlacesWithGeofence but returns the fences themselves, in
        // place order.
        List<MOCAGeoFence> result = new ArrayList<MOCAGeoFence>(_places.size());

        for (Place p : _places) {
            if (p.getGeoFence() != null) {
                MOCAGeoFence mgf = p.getGeoFence();
                result.add(mgf);
            }
        }

        return result;
    }

	private void loadFromJson(JSONObject json) throws JSONException {
        _json = json.toString();
        // A fresh resolver per load keeps items from any earlier data set out of lookups for this
        // one.
        _resolver = new Resolver();

        _version = json.getString("version");
		// Only the exact version string 1.0 is accepted, ignoring letter case; any other value
		// aborts the load before any list is replaced.
		if (!"1.0".equalsIgnoreCase(_version))
			throw new JSONException("Unsupported proximity data version: " + _version);

        _digest = json.getString("digest");
        _createdAt = json.getLong("createdAt");

        // Load proximity data from json
		_places = loadPlacesArray(json);
		_beacons = loadBeaconsArray(json);
		_segments = loadSegmentsArray(json);
        try {
            // Campaign groups are optional: org.json throws when the key is missing or not an
            // array, and the catch leaves the previous list, null for an object built from JSON.
            _campaignGroups = loadCampaignGroupsArray(json);
        } catch (JSONException e) {
            MLog.d("No campaign groups for current proximity data");
        }
		_campaigns = loadCampaignsArray(json);
		_experiences = loadExperiencesArray(json);
	}

	private List<Experience> loadExperiencesArray(JSONObject json) throws JSONException {
		JSONArray arr = json.getJSONArray("experiences");
		if (arr == null)
			throw new JSONException("Invalid data. Missing experiences array");

		List<Experience> result = new LinkedList<Experience>();
		for(int i=0;i<arr.length();i++)
            loadExperienceOrSkip(arr.getJSONObject(i), result);
		return result;
	}

    private void loadExperienceOrSkip(JSONObject json, List<Experience> result) throws JSONException {
        try {
            // If fromJson throws, the experience is neither listed nor registered; the catch
            // covers every exception, not only JSONException.
            Experience e = Experience.fromJson(json, _resolver);
            result.add(e);
            _resolver.add(e);
        } catch (Exception e) {
            MLog.w("ignoring experience (reason: %s)", e.getMessage());
            if (MLog.isVerboseEnabled())
                MLog.e("load experience failed", e);
        }
    }

    private List<CampaignGroup> loadCampaignGroupsArray(JSONObject json) throws JSONException {
        List<CampaignGroup> result = new LinkedList<CampaignGroup>();
        // A missing key makes org.json throw here, before the loop; loadFromJson catches that and
        // treats the groups as absent.
        JSONArray arr = json.getJSONArray("campaignGroups");
        if (arr != null) {
            for(int i = 0; i < arr.length(); i++) {
                try {
                    CampaignGroup g = CampaignGroup.fromJson(arr.getJSONObject(i), _resolver);
                    result.add(g);
                    _resolver.add(g);
                } catch (Exception e) {
                    MLog.w("ignoring campaign group (reason: %s)", e.getMessage());
                    if (MLog.isVerboseEnabled())
                        MLog.e("Parse campaign group failed. Will ignore group and continue.", e);
                }
            }
        }
        return result;
    }

    private List<Campaign> loadCampaignsArray(JSONObject json) throws JSONException {
        // Campaigns are required: a missing or non-array key throws and fails the whole load.
        JSONArray arr = json.getJSONArray("campaigns");
        if (arr == null)
            throw new JSONException("Invalid data. Missing campaigns array");
        List<Campaign> result = new LinkedList<Campaign>();
        for(int i = 0; i < arr.length(); i++) {
            try {
                Campaign c = Campaign.fromJson(arr.getJSONObject(i), _resolver);
                result.add(c);
                _resolver.add(c);
            } catch (Exception e) {
                MLog.w("ignoring campaign (reason: %s)", e.getMessage());
                if (MLog.isVerboseEnabled())
                    MLog.e("Parse campaign failed. Will ignore campaign and continue.", e);
            }
        }
        return result;
    }

    private List<Place> loadPlacesArray(JSONObject json) throws JSONException {
        // Places are required; a missing key throws out of loadFromJson.
        JSONArray arr = json.getJSONArray("places");
        if (arr == null)
            throw new JSONException("Invalid data. Missing places array");
        List<Place> result = new LinkedList<Place>();
        for(int i = 0; i < arr.length(); i++) {
            try {
                Place place = Place.fromJson(arr.getJSONObject(i));
                result.add(place);
                // Registered only after it is already in the list, so a failure inside the
                // resolver leaves the place listed but not resolvable.
                _resolver.add(place);
            } catch (Exception e) {
                MLog.w("ignoring place (reason: %s)", e.getMessage());
                if (MLog.isVerboseEnabled())
                    MLog.e("Parse place failed. Will ignore place and continue.", e);
            }
        }
        return result;
    }

	private List<Segment> loadSegmentsArray(JSONObject json) throws JSONException {
		List<Segment> result = new LinkedList<Segment>();

        // isNull is true both for a missing key and for JSON null, so either gives an empty
        // segment list without an error.
        if (!json.isNull("segments")) {
            JSONArray arr = json.getJSONArray("segments");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // Segments are built by SegmentParser from a query object rather than by a
                    // fromJson method, and they do not receive the resolver.
                    Segment seg = SegmentParser.parseQuery(arr.getJSONObject(i));
                    result.add(seg);
                    _resolver.add(seg);
                } catch (Exception e) {
                    MLog.w("ignoring segment (reason: %s)", e.getMessage());
                    if (MLog.isVerboseEnabled())
                        MLog.e("Segment parsing error. This segment will not be used. Continue.", e);
                }
            }
        }
		return result;
	}

	private List<Beacon> loadBeaconsArray(JSONObject json) throws JSONException {
		JSONArray arr = json.getJSONArray("beacons");
		if (arr == null)
			throw new JSONException("Invalid data. Missing beacons array");
		List<Beacon> result = new LinkedList<Beacon>();
		for(int i=0;i<arr.length();i++) {
            try {
                // Beacons are parsed after places, so the resolver passed here already holds every
                // place that loaded.
                Beacon beacon = Beacon.fromJson(arr.getJSONObject(i), _resolver);
                result.add(beacon);
                _resolver.add(beacon);
            } catch (Exception e) {
                MLog.w("ignoring beacon (reason: %s)", e.getMessage());
                if (MLog.isVerboseEnabled())
                    MLog.e("beacon parsing error. This beacon will not be used. Continue.", e);
            }
		}
		return result;
	}
	
	public void print(PrintStream ps) {
		print(ps, 0);
	}

	public void print(PrintStream ps, int indent) {
		ps.println("ProximityData, v" + _version + ", createdAt " + _createdAt);
		// Only the Beacons heading is shifted by indent; the first line and the other headings
		// start at column zero while items are nested by indent plus 4.
		for (int i=0;i<indent;i++) ps.print(" ");	ps.println("Beacons");
		for (Beacon b : _beacons)
			b.print(ps, indent + 4);
		
		ps.println("Places");
		for (Place p : _places)
			p.print(ps, indent + 4);

		ps.println("Segments");
		for (Segment seg : _segments)
			seg.print(ps, indent + 4);

		ps.println("Experiences");
		for (Experience e : _experiences)
			e.print(ps, indent + 4);
		
		ps.println();		
	}

    public Action findActionById(String actionId) {
        // Matches the experience id, not an action id, and returns the first match's action; null
        // comes back when nothing matches, including for a null argument.
        for (Experience e : _experiences)
            if (e.getId().equals(actionId))
                return e.getAction();
        return null;
    }

    public Segment findSegmentByName(String segmentName)
    {
        if ( segmentName != null )
        {
            Iterator segments = _segments.iterator();

            while( segments.hasNext() )
            {
                Segment segment =(Segment)segments.next();

                // Comparison ignores case, so asking for vip finds a segment named VIP; the first
                // match in load order wins.
                if( segment.getName().equalsIgnoreCase( segmentName ) )
                    return segment;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProximityData that = (ProximityData) o;

        // Matching digests mean equal instances
        if (_digest != null && that._digest != null && _digest.equals(that.getDigest()))
            return true;

        // Fallback verification for ProximityData instances without a matching digest.
        return _json != null ? _json.equals(that._json) : that._json == null;

    }

    @Override
    public int hashCode() {
        // Combines both fields as 31 times the digest hash plus the JSON hash, counting a null
        // field as 0.
        int result = _digest != null ? _digest.hashCode() : 0;
        result = 31 * result + (_json != null ? _json.hashCode() : 0);
        return result;
    }
}
