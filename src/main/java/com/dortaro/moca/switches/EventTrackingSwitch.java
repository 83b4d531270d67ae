/*
 * Switch that drives the event tracker and takes its default from the config's event-tracking
 * flag. It reports itself available and permitted, so start() skips startService only when the
 * tracker is already running.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.trackers.EventTracker;

public class EventTrackingSwitch extends Switch {

    private EventTracker _tracker;

    protected EventTrackingSwitch(EventTracker tracker) {
        super("event-tracking", "com.moca.switch.EVENT_TRACKING_ENABLED");
        _tracker = tracker;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isEventTrackingServiceEnabled();
    }

    @Override
    protected void startService() {
        _tracker.start();
    }

    @Override
    protected void stopService() {
        _tracker.stop();
    }

    @Override
    public boolean isRunning() {
        return _tracker.isRunning();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }
}
