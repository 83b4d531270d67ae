package com.dortaro.moca.proximity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-beacon settings sent with the proximity data, kept as given.
 */
public class BeaconSettings {

	/**
	 * Held by reference, not copied, so later changes to the given object show through here.
	 */
	private final JSONObject _json;

	private BeaconSettings(JSONObject json) {
		_json = json;
	}

	public static BeaconSettings fromJson(JSONObject json) throws JSONException {
		return new BeaconSettings(json);
	}
}
