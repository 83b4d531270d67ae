/*
 * Maps beacon ids to their histories. add() replaces any history already stored under the same id.
 * getOrCreateHistoryById creates and stores a new history on a miss, so repeated lookups of one id
 * return the same object and size() grows by one for each new id.
 */
package com.dortaro.moca.history;

import java.util.HashMap;
import java.util.Map;

/**
 * The beacon histories of the profile, by beacon id.
 */
public class BeaconHistoryCollection {
    private Map<String, BeaconHistory> _map;

    public static BeaconHistoryCollection newCollection() {
        return new BeaconHistoryCollection();
    }

    public BeaconHistoryCollection() {
        _map = new HashMap<String, BeaconHistory>();
    }

    public void add(BeaconHistory history) {
        // The key comes from the history itself, so a second history for the same beacon replaces
        // the first.
        _map.put(history.getBeaconId(), history);
    }

    public int size() {
        return _map.size();
    }

    public BeaconHistory getOrCreateHistoryById(String id) {
        BeaconHistory h = _map.get(id);
        if (h == null) {
            // The new history is stored before it is returned, so changes the caller makes stay in
            // the collection.
            h = BeaconHistory.newHistory(id);
            _map.put(id, h);
        }
        return h;
    }
}
