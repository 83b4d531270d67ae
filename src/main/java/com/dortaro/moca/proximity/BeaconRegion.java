/*
 * Groups beacons under one region id, keyed by beacon key, and tracks the region's inside or
 * outside state and which of its beacons the latest ranging pass reported. Ranging results are
 * routed to the matching beacons' updateState, while leaving the region or stopping ranging resets
 * beacons to the not-seen state.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCARegionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BeaconRegion  {

	private String _id;
	private MOCARegionState _state;
	private Map<String, Beacon> _beacons;
	private List<Beacon> _rangedBeacons;
	private boolean _ranged = false;


	public BeaconRegion(String id, Beacon b) {
		_id = id;
		_state = MOCARegionState.Unknown;

		_beacons = new HashMap<String, Beacon>();
		_beacons.put(b.getBeaconKey(), b);
		_rangedBeacons = new LinkedList<Beacon>();
	}

	
	protected BeaconRegion(String id, List<Beacon> beacons) {
		_id = id;
		_state = MOCARegionState.Unknown;
		
		_beacons = new HashMap<String, Beacon>(beacons.size() * 2 + 1);
		for(Beacon b : beacons) {
			_beacons.put(b.getBeaconKey(), b);
		}
		_rangedBeacons = new LinkedList<Beacon>();
	}

	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (!(o instanceof BeaconRegion)) return false;

		BeaconRegion region = (BeaconRegion)o;
		// Regions are equal by id alone, whatever beacons they hold.
		if (!_id.equals(region._id)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}
	
	
	public boolean isRanged() {
		return _ranged;
	}
	
	
	public boolean isCHARBeacon() {
		return _beacons.size() > 0 && _beacons.values().iterator().next().getMajor() == 586;
	}

	
	/**
	 * Reads the first beacon in HashMap iteration order, which is unspecified; this needs at least
	 * one beacon, because next() throws NoSuchElementException on an empty map.
	 */
	public double getFirstRssi() {
		return _beacons.values().iterator().next().getRssi();
	}

	public double getAccuracy() {
		return _beacons.values().iterator().next().getAccuracy();
	}
	
	
	public void didStartRanging() {
		_ranged = true;
	}
	
	
	/**
	 * Only beacons from the last ranging pass are reset to Unknown, not every beacon in the
	 * region.
	 */
	public void didStopRanging() {
		_ranged = false;
		
		// Clear the beacon list and inform each of stopped ranging
		for(Beacon beacon : _rangedBeacons) {
			beacon.updateState(null);
		}
		_rangedBeacons.clear();
	}
	
	
	/**
	 * Beacons are reset only when the state actually changes, so a repeated exit does nothing and
	 * returns false.
	 */
	public boolean didExitRegion() {
		boolean changed = setState(MOCARegionState.Outside);
		if(changed) {
			// Inform all beacons they are no longer being ranged...
			for(Beacon beacon : _beacons.values()) {
				beacon.updateState(null);
			}			
		}
		
		return changed;
	}
	
	public boolean didEnterRegion() {
		boolean changed = setState(MOCARegionState.Inside);
		return changed;
	}


	public boolean setState(MOCARegionState state) {
		boolean changed = false;
		if(_state != state) {
			// Transition to different global state
			MOCARegionState prev = _state;
			_state = state;
			
			transitionFrom(prev, state);
			changed = true;
		}
		return changed;
	}


	void transitionFrom(MOCARegionState fromState, MOCARegionState toState) {
	}


	/**
	 * Beacon states whose keys are not in this region are skipped. The new list holds only beacons
	 * present in this batch; the others are dropped from it without a state update. Returns true
	 * unless both the previous and the new lists are empty, so 0 before and 0 matched gives false.
	 */
	public boolean didRangeBeacons(BeaconState[] beaconStates) {
		boolean changed = false;
		int nPrev = _rangedBeacons.size();
		
		// Locate the beacons represented by the array of beacons and
		// have them update their state from the changes.
		List<Beacon> arr = new ArrayList<Beacon>(beaconStates.length);

		for(Beacon b : _rangedBeacons) {
			b.beginUpdate();
		}
		
		for(BeaconState bs : beaconStates) {
			Beacon b = _beacons.get(bs.getKey());
			if(b != null) {
				b.updateState(bs);
				arr.add(b);
			}
		}
		
		for(Beacon b : _rangedBeacons) {
			b.endUpdate();
		}
		
		_rangedBeacons = arr;
		changed = (nPrev != 0 || !arr.isEmpty());	
		return changed;
	}

}
