/*
 * Maps place ids to their histories. add() replaces any history already stored under the same id.
 * getOrCreateHistoryById creates and stores a new history on a miss, so later lookups of that id
 * return the same object and size() counts it.
 */
package com.dortaro.moca.history;

import java.util.HashMap;
import java.util.Map;

/**
 * The place histories of the profile, by place id.
 */
public class PlaceHistoryCollection {
    private Map<String, PlaceHistory> _map;

    public static PlaceHistoryCollection newCollection() {
        return new PlaceHistoryCollection();
    }

    public PlaceHistoryCollection() {
        _map = new HashMap<String, PlaceHistory>();
    }

    public void add(PlaceHistory history) {
        // The key comes from the history itself, so adding one for a place already present
        // replaces the old one.
        _map.put(history.getPlaceId(), history);
    }

    public int size() {
        return _map.size();
    }

    public PlaceHistory getOrCreateHistoryById(String id) {
        PlaceHistory h = _map.get(id);
        if (h == null) {
            // Storing the new history before returning it keeps the caller's changes in the
            // collection.
            h = PlaceHistory.newHistory(id);
            _map.put(id, h);
        }
        return h;
    }
}
