/*
 * Adapts a beacon-scanning library (BeaconManager, Region, Beacon) to the app's ProximityDriver
 * contract. Startup runs in two steps: start marks the driver as started and binds to the manager.
 * The library then calls onBeaconServiceConnect, which builds one Region and one BeaconRegion per
 * beacon in the current ProximityData, both keyed by the beacon id. It then starts monitoring and
 * ranging them and only after that sets _isRunning. Library callbacks for enter, exit and ranging
 * find the BeaconRegion by the region's unique id and forward to it, and each handled event asks
 * the listener to run campaigns. update swaps the data and restarts scanning if it was running,
 * while stopDriver tears down regions, unbinds and stops the beacon service.
 */
package com.dortaro.moca.drivers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.drivers.alt.Beacon;
import com.dortaro.moca.drivers.alt.BeaconConsumer;
import com.dortaro.moca.drivers.alt.BeaconManager;
import com.dortaro.moca.drivers.alt.Identifier;
import com.dortaro.moca.drivers.alt.RangeNotifier;
import com.dortaro.moca.drivers.alt.Region;
import com.dortaro.moca.drivers.alt.powersave.BackgroundPowerSaver;
import com.dortaro.moca.drivers.alt.service.BeaconService;
import com.dortaro.moca.drivers.alt.startup.BootstrapNotifier;
import com.dortaro.moca.drivers.alt.startup.RegionBootstrap;
import com.dortaro.moca.proximity.BeaconRegion;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MocaDriver implements ProximityDriver, BootstrapNotifier,
        RangeNotifier, BeaconConsumer {

    /**
     * Shared zero-length result, so an empty ranging batch allocates no new array.
     */
    private static final BeaconState[] EMPTY = new BeaconState[0];

    private Context _context;

    /**
     * Both maps use the region unique id (the beacon id) as key and are rebuilt on every start, so
     * a library Region can always be matched back to its BeaconRegion.
     */
    private Map<String, BeaconRegion> _beaconRegions;
    private Map<String, Region> _regionsMap;

    private BeaconManager _beaconManager;

    private ProximityEventListener _listener;
    private ProximityData _proximityData;

    private RegionBootstrap _regionBootstrap;
    private BackgroundPowerSaver _bgPowerSaver;

    /**
     * _started records that the caller asked to run, while _isRunning becomes true only once
     * monitoring has actually begun after the service connects.
     */
    private boolean _started = false;
    private boolean _isRunning = false;
    /**
     * Affects only which log line the next completeStartDriver writes, and that call clears it.
     */
    private boolean _isRestart = false;

    @Override
    public void initialize(Context context, String secret) {
        this._context = context;
        this._beaconManager = BeaconManager.getInstanceForApplication(context);
        this._beaconManager.setRangeNotifier(this);
        this._beaconManager.setMonitorNotifier(this);
        this._bgPowerSaver = new BackgroundPowerSaver(this._context);
    }

    @Override
    public void start() {
        // Must be set before startDriver, because startDriver does nothing unless _started is
        // true.
        _started = true;
        try {
            startDriver();
        } catch (RemoteException e) {
            throw new RuntimeException("Start driver failed", e);
        }
    }

    @Override
    public void stop() {
        try {
            // _started is cleared only after teardown, since stopDriver skips all work when
            // _started is already false.
            stopDriver();
            _started = false;
        } catch (RemoteException e) {
            throw new RuntimeException("Stop driver failed", e);
        }
    }

    @Override
    public boolean isRunning() {
        return this._isRunning;
    }

    @Override
    public void update(ProximityData data) {
        try {
            synchronized (this) {
                if (data != null) {
                    if (!data.equals(this._proximityData)) {
                        // Captured before stopDriver clears _isRunning, so scanning restarts only
                        // if it was active on entry.
                        boolean fRunning = this._isRunning;
                        this._isRestart = true;
                        if (fRunning)
                            stopDriver();
                        // stopDriver clears _proximityData inside forceShutdownService, so the new
                        // data is assigned afterwards. It also gets the current listener.
                        this._proximityData = data;
                        this._proximityData.setListener(_listener);
                        if (fRunning) {
                            MLog.i("Starting beacon driver");
                            startDriver();
                        }
                    }

                } else {
                    // Null data stops scanning and leaves the driver with no regions, even if it
                    // is still marked started.
                    this.stopDriver();
                    this._proximityData = null;
                }
            }
        } catch (RemoteException e) {
            throw new RuntimeException("Update driver data failed", e);
        }
    }

    @Override
    public ProximityEventListener getEventsListener() {
        return this._listener;
    }

    @Override
    public void setEventsListener(ProximityEventListener listener) {
        this._listener = listener;
    }

    /**
     * Returns null when the region is null or before setupBeaconRegions has created the map, so
     * callbacks that arrive early are ignored.
     */
    private BeaconRegion getMocaRegion(Region region) {
        BeaconRegion mocaRegion = null;
        if (region != null) {
            String mocaRegionId = region.getUniqueId();
            if (this._beaconRegions != null) {
                mocaRegion = this._beaconRegions.get(mocaRegionId);
            }
        }
        return mocaRegion;
    }

    private BeaconState[] getBeaconStates(Collection<Beacon> collection) {
        final BeaconState[] states;
        // States keep the collection's iteration order, one per beacon.
        if (collection.size() == 0) {
            states = EMPTY;
        } else {
            states = new BeaconState[collection.size()];
            int i = 0;
            for (Beacon b : collection) {
                states[i++] = getBeaconState(b);
            }
        }
        return states;
    }

    private static BeaconState getBeaconState(Beacon b) {
        final BeaconState bs = new BeaconState();

        // Each identifier's text is lowercased and followed by ';'. A null identifier adds only
        // the ';', so identifiers A, null, 7 give the key "a;;7;".
        final StringBuffer sb = new StringBuffer();
        for (Identifier identifier : b.getIdentifiers()) {
            if (identifier != null) {
                sb.append(identifier.toString().toLowerCase());
            }
            sb.append(";");
        }

        bs.setKey(sb.toString());

        Double distanceMeters = b.getDistance();

        bs.setAccuracy(b.getDistance());
        bs.setProximity(getProximityByDistance(distanceMeters));
        bs.setRssi(b.getRssi());

        return bs;
    }

    /**
     * Negative distance means unknown. For example, -1 gives Unknown, 0.5 gives Immediate, 3.2 and
     * 10 give Near, and 10.1 gives Far.
     */
    private static MOCAProximity getProximityByDistance(double distanceMeters) {
        return (distanceMeters < 0.0) ? MOCAProximity.Unknown :
                (distanceMeters <= 0.5) ? MOCAProximity.Immediate
                        : (distanceMeters <= 10) ? MOCAProximity.Near
                        : MOCAProximity.Far;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection,
                                        Region region) {
        BeaconRegion mocaRegion = getMocaRegion(region);
        if (mocaRegion != null) {
            BeaconState[] states = getBeaconStates(collection);
            // Campaigns run only when the region reports that the ranged states changed something.
            if (mocaRegion.didRangeBeacons(states)) {
                didHandleEvent();
            }
        }
    }

    @Override
    public Context getApplicationContext() {
        return this._context;
    }

    @Override
    public void didEnterRegion(Region region) {
        BeaconRegion mocaRegion = getMocaRegion(region);
        if (mocaRegion != null) {
            mocaRegion.didEnterRegion();
            didHandleEvent();
        }
    }

    @Override
    public void didExitRegion(Region region) {
        BeaconRegion mocaRegion = getMocaRegion(region);
        if (mocaRegion != null) {
            mocaRegion.didExitRegion();
            didHandleEvent();
        }
    }

    /**
     * Region state reports are ignored, and only explicit enter and exit callbacks produce events.
     */
    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        ;
    }

    void didHandleEvent() {
        if (MOCA.initialized()) {
            // The listener is read once into a local, so a concurrent setEventsListener(null)
            // cannot clear it between the null check and the call.
            final ProximityEventListener listener = this._listener;
            if (listener != null) {
                listener.onRunCampaign();
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // The library calls this once the service bind from startDriver has connected, and only
        // then are regions registered.
        completeStartDriver();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        if (serviceConnection != null) {
            MLog.v("ALTDriver. unbindService. ServiceConnection "
                    + serviceConnection.toString());
            // Binding and unbinding go through the application context, so the connection is not
            // tied to the lifetime of an activity context.
            this._context.getApplicationContext().unbindService(
                    serviceConnection);
        }
    }

    @Override
    public boolean bindService(Intent intent,
                               ServiceConnection serviceConnection, int flags) {
        if (MLog.isVerboseEnabled()) {
            MLog.v("ALTDriver. bindService. ServiceConnection "
                    + serviceConnection.toString());
        }
        return this._context.getApplicationContext().bindService(intent,
                serviceConnection, flags);
    }

    void startDriver() throws RemoteException {
        synchronized (this) {
            // Binding happens only when started and not yet running. _isRunning stays false until
            // completeStartDriver finishes.
            if (this._started && !this._isRunning) {
                this._beaconManager.bind(this);
                // Sets a foreground scan period of 1250, plus a background scan of 1500 with 60000
                // between background scans.
                this._beaconManager.setForegroundScanPeriod(1250);

                this._beaconManager.setBackgroundBetweenScanPeriod(60000);
                this._beaconManager.setBackgroundScanPeriod(1500);
            }
        }
    }

    void completeStartDriver() {
        synchronized (this) {
            // The same guard as startDriver, so a late connect callback after stop, or a second
            // one while running, does nothing.
            if (this._started && !this._isRunning) {
                if (_isRestart) {
                    MLog.d("Restart proximity driver");
                    _isRestart = false;
                } else {
                    MLog.d("Start proximity driver");
                }
                // Regions are rebuilt from _proximityData first, so the cleanup step below knows
                // which monitored regions to keep.
                this.setupBeaconRegions();
                // Drops regions the manager still monitors from earlier data. Regions whose id is
                // still present are kept and registered again below.
                this.removeMonitoredRegionsExcept(this._regionsMap);
                try {
                    this.startMonitoringBeaconRegions();
                } catch (RemoteException e) {
                    MLog.wtf("Start monitoring beacon regions failed", e);
                    throw new RuntimeException(
                            "Start monitoring beacon regions failed", e);
                }
                // Set only after every region started, so a thrown failure leaves the driver not
                // running.
                this._isRunning = true;
            }
        }
    }

    void stopDriver() throws RemoteException {
        synchronized (this) {
            // Teardown needs a completed start, so the maps exist whenever this branch runs.
            if (this._started && this._isRunning) {
                if (!_isRestart) {
                    MLog.i("Stop proximity driver");
                }

                // Order matters: stop scanning while the maps still hold the regions, then clear
                // them, then unbind.
                this.stopMonitoringAndRangingBeaconRegions();
                this.deleteRegions();
                this._beaconManager.unbind(this);
                this._isRunning = false;
                // Also clears _proximityData, so a later start has no regions until update
                // supplies data again.
                this.forceShutdownService();
            }
        }
    }

    void forceShutdownService() {
        try {
            MLog.i("Stopping beacon service");
            this._proximityData = null;
            this._beaconManager.unbindAll();
            // Stops the service explicitly after unbindAll. Any failure is only logged so that
            // stopDriver still completes.
            this._context.stopService(new Intent(this._context,
                    BeaconService.class));
        } catch (Exception ex) {
            MLog.w("Shutdown beacon service failed", ex);
        }
    }

    private void setupBeaconRegions() {
        // Fresh maps replace the old ones, and with no data or no beacon list they stay empty, so
        // nothing is monitored.
        this._beaconRegions = new HashMap<String, BeaconRegion>();
        this._regionsMap = new HashMap<String, Region>();
        if ((this._proximityData != null)
                && (this._proximityData.getBeacons() != null)) {
            List<com.dortaro.moca.proximity.Beacon> beacons = this._proximityData.getBeacons();
            for (com.dortaro.moca.proximity.Beacon b : beacons) {

                Region region = createRegionForBeacon(b);
                // A duplicate beacon id overwrites the earlier entry in both maps, so only the
                // last such beacon is kept.
                this._regionsMap.put(region.getUniqueId(), region);

                BeaconRegion beaconRegion = new BeaconRegion(
                        region.getUniqueId(), b);
                this._beaconRegions.put(region.getUniqueId(), beaconRegion);
            }
        }
    }

    void removeMonitoredRegionsExcept(Map<String, Region> regions) {
        Collection<Region> monitoredRegions = this._beaconManager
                .getMonitoredRegions();
        if (monitoredRegions != null) {
            // Each stop call has its own try so that one failure does not skip the other call or
            // the rest of the loop.
            for (Region region : monitoredRegions) {
                if (!regions.containsKey(region.getUniqueId())) {
                    try {
                        this._beaconManager
                                .stopRangingBeaconsInRegion(region);
                    } catch (Exception e) {
                    }
                    try {
                        this._beaconManager
                                .stopMonitoringBeaconsInRegion(region);
                    } catch (Exception e) {
                    }
                    MLog.d("REMOVED MONITORED REGION: " + region.getUniqueId());
                }
            }
        }
    }

    void startMonitoringBeaconRegions() throws RemoteException {
        if (this._regionsMap != null) {
            for (Region region : this._regionsMap.values()) {
                MLog.d("Start monitoring beacon-region " + region.getUniqueId());
                // Monitoring and ranging both start for every region, and then the BeaconRegion is
                // told that ranging began.
                this._beaconManager.startMonitoringBeaconsInRegion(region);
                this._beaconManager.startRangingBeaconsInRegion(region);
                BeaconRegion br = getMocaRegion(region);
                if (br != null) {
                    br.didStartRanging();
                }
            }
        }
    }

    void deleteRegions() {
        this._regionsMap.clear();
        this._beaconRegions.clear();
    }

    void stopMonitoringAndRangingBeaconRegions() throws RemoteException {
        if (this._regionsMap != null) {
            for (Region region : this._regionsMap.values()) {
                MLog.v("Stop monitoring beacon-region " + region.getUniqueId());
                this._beaconManager.stopRangingBeaconsInRegion(region);
                this._beaconManager.stopMonitoringBeaconsInRegion(region);
                BeaconRegion br = getMocaRegion(region);
                if (br != null) {
                    br.didStopRanging();
                }
            }
            // Any region bootstrap is closed and dropped as part of teardown.
            if (this._regionBootstrap != null) {
                this._regionBootstrap.close();
                this._regionBootstrap = null;
            }
            this._regionsMap.clear();
            this._beaconRegions.clear();
        }
    }

    private static Region createRegionForBeacon(
            com.dortaro.moca.proximity.Beacon beacon) {

        // major/minor may arrive as sign-extended 16-bit values
        int major = beacon.getMajor();
        // Maps the negative form back to the unsigned range, for example -1 becomes 65535 and
        // -32768 becomes 32768, while 0 to 32767 stay unchanged.
        if (major < 0)
            major += 65536;
        int minor = beacon.getMinor();
        if (minor < 0)
            minor += 65536;

        // The beacon id becomes the region unique id, and getMocaRegion later uses that id as its
        // lookup key.
        final Region region = new Region(beacon.getId(), // beaconId
                Identifier.parse(beacon.getProximityUUID().toString()),
                Identifier.fromInt(major),
                Identifier.fromInt(minor));
        return region;
    }

}
