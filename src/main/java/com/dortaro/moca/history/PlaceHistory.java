package com.dortaro.moca.history;

import com.dortaro.moca.core.PropertyContainer;

/**
 * Per-place counterpart of BeaconHistory. It has no sightings counter and splits actions into
 * proximity and geofence totals.
 */
public class PlaceHistory {
    /**
     * Place identifier
     */
    private String placeId;
    /**
     * First seen at, timestamp (unix epoch in millis)
     */
    private long firstSeenAt;
    /**
     * Last seen at, timestamp (unix epoch in millis)
     */
    private long lastSeenAt;
    /**
     * Total number of enters
     */
    private long enters;
    /**
     * Total number of exits
     */
    private long exits;
    /**
     * Number of visits
     */
    private long visits;
    /**
     * Sum of visit lengths
     */
    private long sumLengths;
    /**
     * Total number of proximity actions fired for this place
     */
    private long pxActions;
    /**
     * Total number of geofence actions fired for this place
     */
    private long geoActions;

    /**
     * Leaves placeId null, and equals and hashCode throw until it is set.
     */
    @SuppressWarnings("unused")
    public PlaceHistory() {
    }

    /**
     * Creates a new accumulator instance for the given place
     *
     * @param placeId
     *            internal identifier for this place
     */
    public PlaceHistory(String placeId) {
        this.placeId = placeId;
        // Both timestamps start at creation time, in epoch millis.
        firstSeenAt = System.currentTimeMillis();
        lastSeenAt = firstSeenAt;
    }

    /**
     * Static factory method that returns an initialized history accumulator for the given place
     */
    public static PlaceHistory newHistory(String placeId) {
        return new PlaceHistory(placeId);
    }

    public long getFirstSeenAt() {
        return firstSeenAt;
    }

    public void setFirstSeenAt(long firstSeenAt) {
        this.firstSeenAt = firstSeenAt;
    }

    /**
     * Event: region enter
     */
    public void enterRange() {
        enters++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Event: region exit
     */
    public void exitRange() {
        exits++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Event: proximity action has been triggered
     */
    public void proximityActionFired() {
        pxActions++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Event: geofence action has been triggered
     */
    public void geoActionFired() {
        geoActions++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Event: visit ended
     */
    public void addVisit(long dwellTimeSec) {
        // Unlike the timestamps, dwell time is in seconds. For example, visits of 30 s and 90 s
        // give sumLengths 120 and an average of 60 s.
        visits++;
        sumLengths += dwellTimeSec;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Merges another history entry with this one
     */
    public void aggregateWith(final PlaceHistory h) {
        // Widens the time span to cover both entries and adds all counters, including both action
        // kinds. placeId is not checked, and merging the same entry twice double-counts.
        if (h.firstSeenAt < firstSeenAt)
            firstSeenAt = h.firstSeenAt;
        if (h.lastSeenAt > lastSeenAt)
            lastSeenAt = h.lastSeenAt;
        this.visits += h.visits;
        this.enters += h.enters;
        this.exits += h.exits;
        this.pxActions += h.pxActions;
        this.geoActions += h.geoActions;
        this.sumLengths += h.sumLengths;
    }

    public long getEnters() {
        return enters;
    }

    public void setEnters(long enters) {
        this.enters = enters;
    }

    public long getExits() {
        return exits;
    }

    public void setExits(long exits) {
        this.exits = exits;
    }

    public long getVisits() {
        return visits;
    }

    public void setVisits(long visits) {
        this.visits = visits;
    }

    public long getSumLengths() {
        return sumLengths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PlaceHistory))
            return false;

        PlaceHistory that = (PlaceHistory) o;

        // Equality and hash use placeId only, so each place has one entry in hashed collections.
        if (!placeId.equals(that.placeId))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return placeId.hashCode();
    }

    public void setSumLengths(long sumLengths) {
        this.sumLengths = sumLengths;
    }

    public long getGeoActions() {
        return geoActions;
    }

    public void setGeoActions(long actions) {
        this.geoActions = actions;
    }

    public long getPxActions() {
        return pxActions;
    }

    public void setPxActions(long actions) {
        this.pxActions = actions;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(long lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /***
     * Saves this object's state to property container for later serialization
     */
    public PropertyContainer serialize() {
        PropertyContainer pc = new PropertyContainer();
        // Keys here and in the PropertyContainer constructor must stay in step. pxActions and
        // geoActions are stored separately.
        pc.setProperty("id", placeId);
        pc.setProperty("firstSeenAt", firstSeenAt);
        pc.setProperty("lastSeenAt", lastSeenAt);
        pc.setProperty("enters", enters);
        pc.setProperty("exits", exits);
        pc.setProperty("visits", visits);
        pc.setProperty("sumLengths", sumLengths);
        pc.setProperty("pxActions", pxActions);
        pc.setProperty("geoActions", geoActions);
        return pc;
    }

    /**
     * Mirror of serialize. Each field is read by the same key it was written under.
     */
    public PlaceHistory(PropertyContainer pc) {
        this.placeId = pc.getStringProperty("id");
        this.firstSeenAt = pc.getLongProperty("firstSeenAt");
        this.lastSeenAt = pc.getLongProperty("lastSeenAt");
        this.enters = pc.getLongProperty("enters");
        this.exits = pc.getLongProperty("exits");
        this.visits = pc.getLongProperty("visits");
        this.sumLengths = pc.getLongProperty("sumLengths");
        this.pxActions = pc.getLongProperty("pxActions");
        this.geoActions = pc.getLongProperty("geoActions");
    }
}
