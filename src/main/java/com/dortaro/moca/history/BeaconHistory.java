/*
 * Accumulates per-beacon counters (sightings, visits, enters, exits, actions and summed dwell
 * time) along with first and last seen timestamps in epoch milliseconds. Each event method bumps
 * one counter and moves lastSeenAt to now, and shouldSave measures idle time from that timestamp.
 * aggregateWith folds one record into another. serialize and the PropertyContainer constructor
 * round-trip the same nine keys. Equality and hashing depend on beaconId alone.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.core.PropertyContainer;

/**
 * Represents the history of visit(s).
 */
public class BeaconHistory {
    private String beaconId;
    private long firstSeenAt;
    private long lastSeenAt;
    private long enters;
    private long exits;
    private long sightings;
    private long visits;
    private long sumLengths;
    private long actions;

    /**
     * Leaves beaconId null and every counter and timestamp at zero, so beaconId must be set before
     * equals or hashCode, which both dereference it.
     */
    @SuppressWarnings("unused")
    public BeaconHistory() {
    }

    /**
     * Creates a new accumulator instance for the given beacon
     *
     * @param beaconId
     *            beacon identifier
     */
    public BeaconHistory(String beaconId) {
        this.beaconId = beaconId;
        this.firstSeenAt = System.currentTimeMillis();
        // Starting lastSeenAt at firstSeenAt means shouldSave stays false for the first minute
        // after creation.
        this.lastSeenAt = this.firstSeenAt;
    }

    /**
     * Static factory method that returns an initialized history accumulator for the given beacon.
     */
    public static BeaconHistory newHistory(String beaconId) {
        return new BeaconHistory(beaconId);
    }

    public long getFirstSeenAt() {
        return firstSeenAt;
    }

    public void setFirstSeenAt(long firstSeenAt) {
        this.firstSeenAt = firstSeenAt;
    }

    /**
     * Event: beacon sighted
     */
    public void beginSighting() {
        // A sighting only counts occurrences; a visit and its length are recorded separately when
        // endSighting runs.
        sightings++;
        lastSeenAt = System.currentTimeMillis();
    }

    /***
     * Event: sighting timed out
     */
    public void endSighting(long dwellTimeSec) {
        // The dwell time is summed as given, so visits of 30 and 90 leave visits=2 and
        // sumLengths=120, and sumLengths/visits gives the mean length.
        visits++;
        sumLengths += dwellTimeSec;
        lastSeenAt = System.currentTimeMillis();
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
     * Event: action has been triggered
     */
    public void actionFired() {
        actions++;
        lastSeenAt = System.currentTimeMillis();
    }

    /**
     * Criteria indicating that it's the time to save changes to disc
     * (more than a minute since last seen)
     */
    public boolean shouldSave() {
        // Every event method resets lastSeenAt, so this becomes true only after a full idle
        // minute; with lastSeenAt=1000000, a clock of 1060000 gives exactly 60000, which is still
        // false, while 1060001 gives true.
        return (System.currentTimeMillis() - lastSeenAt) > 60000L;
    }

    /**
     * Merges another history entry with this one
     */
    public void aggregateWith(final BeaconHistory bh) {
        // Keeps the earliest first sighting and the latest last sighting, then sums all six
        // counters; bh's beaconId is neither checked nor copied, so records for different beacons
        // still merge.
        if (bh.firstSeenAt < firstSeenAt) {
            firstSeenAt = bh.firstSeenAt;
        }
        if (bh.lastSeenAt > lastSeenAt) {
            lastSeenAt = bh.lastSeenAt;
        }
        this.sightings += bh.sightings;
        this.visits += bh.visits;
        this.enters += bh.enters;
        this.exits += bh.exits;
        this.actions += bh.actions;
        this.sumLengths += bh.sumLengths;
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

    public long getSightings() {
        return sightings;
    }

    public void setSightings(long sightings) {
        this.sightings = sightings;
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
        if (!(o instanceof BeaconHistory))
            return false;

        BeaconHistory that = (BeaconHistory) o;

        // Counters and timestamps play no part, so two records with the same id but different
        // counts compare equal.
        if (!beaconId.equals(that.beaconId))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return beaconId.hashCode();
    }

    public void setSumLengths(long sumLengths) {
        this.sumLengths = sumLengths;
    }

    public long getActions() {
        return actions;
    }

    public void setActions(long actions) {
        this.actions = actions;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(long lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    /***
     * Saves this object's state to property container for later serialization
     */
    public PropertyContainer serialize() {
        // The key names here must match those read by the PropertyContainer constructor, or a
        // restored record loses the mismatched field.
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("id", beaconId);
        pc.setProperty("firstSeenAt", firstSeenAt);
        pc.setProperty("lastSeenAt", lastSeenAt);
        pc.setProperty("enters", enters);
        pc.setProperty("exits", exits);
        pc.setProperty("sightings", sightings);
        pc.setProperty("visits", visits);
        pc.setProperty("sumLengths", sumLengths);
        pc.setProperty("actions", actions);
        return pc;
    }

    /**
     * Restores every field from the keys written by serialize without reading the clock, so a
     * restored record keeps its saved lastSeenAt.
     */
    public BeaconHistory(PropertyContainer pc) {
        this.beaconId = pc.getStringProperty("id");
        this.firstSeenAt = pc.getLongProperty("firstSeenAt");
        this.lastSeenAt = pc.getLongProperty("lastSeenAt");
        this.enters = pc.getLongProperty("enters");
        this.exits = pc.getLongProperty("exits");
        this.sightings = pc.getLongProperty("sightings");
        this.visits = pc.getLongProperty("visits");
        this.sumLengths = pc.getLongProperty("sumLengths");
        this.actions = pc.getLongProperty("actions");
    }
}
