/*
 * Mutable holder for one ranging reading: a key plus accuracy, proximity and signal strength, each
 * set and read through its own accessor pair with no checks.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAProximity;

/**
 * One ranging result of a beacon, matched to a configured beacon by key.
 */
public class BeaconState {

	private String _key;
	/**
	 * Until a reading is set, accuracy is -1, proximity is Unknown and signal strength is 0.
	 */
	private double _accuracy = -1;
	private MOCAProximity _proximity = MOCAProximity.Unknown;
	private int _rssi;

	public String getKey() {
		return _key;
	}

	public void setKey(String key) {
		_key = key;
	}

	public double getAccuracy() {
		return _accuracy;
	}

	public void setAccuracy(double accuracy) {
		_accuracy = accuracy;
	}

	public MOCAProximity getProximity() {
		return _proximity;
	}

	public void setProximity(MOCAProximity proximity) {
		_proximity = proximity;
	}

	public int getRssi() {
		return _rssi;
	}

	public void setRssi(int rssi) {
		_rssi = rssi;
	}
}
