/*
 * Coordinates beacon and geofence proximity monitoring. It loads proximity drivers by class name,
 * feeds them the latest ProximityData fetched through ProximityClient (falling back to the locally
 * stored copy when a fetch fails), and routes driver events through an inner listener. From there
 * each event goes to the app's EventListener, the event and profile trackers, and the current
 * CampaignManager. Each data update replaces the shared _data, pushes it to every running driver,
 * refreshes geofences and rebuilds the CampaignManager. Geofence enter and exit callbacks change a
 * place's state and re-run campaigns against that data.
 */
package com.dortaro.moca.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.handler.ActionCentral;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.ExitZoneTrigger;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.ClassUtils;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProximityManager implements MOCAProximityService {

    /**
     * Lowest Android SDK level on which proximity runs; isProximityAvailable compares
     * Build.VERSION.SDK_INT against it.
     */
    public static final int MIN_API_VERSION = 19;

    /**
     * Builds a new manager on every call rather than returning a shared one, so the caller must
     * keep the returned instance.
     */
    public static ProximityManager getInstance(MOCA.LibContext context) {
        return new ProximityManager(context);
    }

    /**
     * Returns false with a logged warning when the SDK level is below MIN_API_VERSION or the
     * device lacks the Bluetooth LE feature, and true otherwise.
     */
    public static boolean isProximityAvailable(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < MIN_API_VERSION) {
            MLog.w("Proximity is not supported prior to API 19. Method invocation will be ignored");
            result = false;
        } else if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            MLog.w("Bluetooth Low Energy stack is not available");
            result = false;
        }
        return result;
    }

    private MOCA.LibContext _context;
    /**
     * Starts true; setEnabled(false) stops the drivers, and start() does nothing while this is
     * false.
     */
    private boolean _enabled = true;

    private ActionCentral _actionCentral;
    private EventTracker _eventTracker;
    private ProfileTracker _profileTracker;

    // private
    private ProximityData _data;
    private InternalEventListener _internalListener;

    /**
     * A non-empty list means drivers are running; start() only proceeds while it is empty, and
     * stop() clears it.
     */
    private List<ProximityDriver> _drivers;
    private EventListener _eventListener;
    /**
     * Null until data is loaded, then replaced with a new instance on each data update.
     */
    private CampaignManager _campaignManager;

    private ProximityClient _proximityClient;

    private boolean started = false;


    // Constructor

    private ProximityManager(MOCA.LibContext context) {

        _context = context;
        _actionCentral = new ActionCentral(context);
        _eventTracker = context.getTracker();
        _profileTracker = context.getProfileTracker();
        _internalListener = new InternalEventListener();
        _drivers = new LinkedList<ProximityDriver>();

        _proximityClient = new ProximityClient(_context.getApplication());

    }

    // Start drivers and monitoring

    private ProximityDriver startDriver(String className,
                                        String appKey,
                                        String driverName) {
        MLog.d(driverName + " driver starting...");
        ProximityDriver result = null;
        try {
            Class<?> driverCls = Class.forName(className);
            ProximityDriver driver = (ProximityDriver) driverCls.newInstance();
            driver.initialize(_context.getApplication(), appKey);
            driver.setEventsListener(_internalListener);
            driver.start();
            result = driver;
            _drivers.add(result);
            MLog.i(driverName + " proximity driver started.");
        } catch (ClassNotFoundException ex) {
            MLog.e("Start driver " + driverName + " failed. Class not found: "
                    + ex.getMessage());
        } catch (Exception ex) {
            MLog.e("Start driver " + driverName + " failed.", ex);
        }
        return result;
    }

    /**
     * Runs only when enabled, the SDK is initialized and no driver is running. Drivers start
     * before the fetch so that updateCurrentData can hand the fetched data to them. If every
     * driver fails, _drivers stays empty and a later call tries again.
     */
    public void start() {
        if (_enabled && MOCA.initialized() && _drivers.isEmpty()) {

            if (isMocaDriverEnabled()) {
                startDriver("com.dortaro.moca.drivers.MocaDriver", null, "MOCA");
            }

            if (isNaoDriverEnabled()) {
                // The NAO key is read again here because isNaoDriverEnabled only validates it.
                String appKey = _context.getConfig().getCustomProperty("moca.CUSTOM_NAOMICRO_APP_KEY");
                startDriver("com.dortaro.moca.drivers.nao.NaoDriver", appKey, "NAO");
            }
            fetchOnStart();
            started = true;
        }
    }

    public boolean isRunning() {
        return this.started;
    }

    private boolean isMocaDriverEnabled() {
        return _context.getConfig().isMocaDriverEnabled();
    }

    /**
     * Returns the configured flag, default false. When the flag is on, a blank key or a missing
     * driver class throws a RuntimeException that start() does not catch, so the misconfiguration
     * reaches the caller.
     */
    private boolean isNaoDriverEnabled() {
        boolean enabled = _context.getConfig().getCustomBoolProperty("moca.CUSTOM_NAOMICRO_ENABLED", false);
        if (enabled) {
            String appKey = _context.getConfig().getCustomProperty("moca.CUSTOM_NAOMICRO_APP_KEY");
            if (appKey == null || appKey.trim().isEmpty()) {
                throw new RuntimeException("Invalid or missing NaoMicro SDK key. Please review " + "moca.CUSTOM_NAOMICRO_APP_KEY" +
                        " parameter in AndroidManifest.xml configuration");
            }

            if (!ClassUtils.existsClass("com.dortaro.moca.drivers.nao.NaoDriver")) {
                throw new RuntimeException("Missing NaoMicro driver in MOCA SDK package. Please ensure " +
                        "SDK distribution contains NaoMicro driver or disable NaoMicro in your AndroidManifest.xml configuration");
            }

        }

        return enabled;
    }

    /**
     * Stops each driver through safeStopDriver so one failure does not leave the rest running,
     * then clears the list so start() can run again.
     */
    public void stop() {
        MLog.d("Stopping drivers");
        for (ProximityDriver d : _drivers) {
            safeStopDriver(d);
        }
        _drivers.clear();
        started = false;

        MLog.d("Drivers stopped.");
    }

    private void safeStopDriver(ProximityDriver driver) {
        try {
            driver.stop();
        } catch (Exception ex) {
            MLog.e("Stop driver failed, ignore & continue.", ex);
        }
    }

    // Data management

    public void fetchAsync() {
        if (!MOCA.initialized()) {
            MLog.w("Ignoring fetch campaign because MOCA SDK is not initialized");
            return;
        }

        _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData data) {
                updateCurrentData(data);
            }

            @Override
            public void failure(MOCAException error) {
                if (error.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                    MLog.w("No internet. Using proximity data from local cache [KEEP]");
                    updateCurrentData(_proximityClient.getLocalData());
                } else {
                    MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", error);
                    updateCurrentData(_proximityClient.getLocalData());
                }
            }

        });
    }

    /**
     * Unlike the no-argument form, this does not check SDK initialization. The caller's callback
     * runs after updateCurrentData, so it already sees the new data through the getters.
     * Exceptions raised while handling a failure are logged rather than propagated.
     */
    public void fetchAsync(final MOCACallback<ProximityData> callback) {
        _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData data) {
                updateCurrentData(data);
                if (callback != null) {
                    callback.success(data);
                }
            }

            @Override
            public void failure(MOCAException error) {
                try {
                    if (error.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                        MLog.w("No internet. Using proximity data from local cache");
                        updateCurrentData(_proximityClient.getLocalData());
                    } else {
                        MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", error);
                        updateCurrentData(_proximityClient.getLocalData());
                    }
                    if (callback != null) {
                        callback.failure(error);
                    }
                } catch (Exception e) {
                    MLog.e("Handle fetchAsync failure error", e);
                }
            }
        });
    }

    public MOCAProximityService getService() {
        return this;
    }

    public ActionCentral getActionCentral() {
        return _actionCentral;
    }

    @Override
    public void setEventListener(EventListener listener) {
        this._eventListener = listener;
    }

    @Override
    public EventListener getEventListener() {
        return this._eventListener;
    }

    @Override
    public void setActionListener(ActionListener listener) {
        this._actionCentral.setCustomListener(listener);
    }

    @Override
    public ActionListener getActionListener() {
        return this._actionCentral.getCustomListener();
    }

    @Override
    public void setActionFilter(ActionFilter filter) {
        this._actionCentral.setActionFilter(filter);
    }

    @Override
    public ActionFilter getActionFilter() {
        return this._actionCentral.getActionFilter();
    }

    @Override
    public boolean getEnabled() {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Drivers stop only on a change from enabled to disabled; enabling does not restart them,
        // so start() must be called again.
        if (!enabled && _enabled) {
            stop();
        }
        _enabled = enabled;
    }


    // Event handling

    private class InternalEventListener implements ProximityEventListener {

        @Override
        public void onRunCampaign() {
            // Does nothing until data has been loaded and a CampaignManager exists.
            if (_campaignManager != null) {
                _campaignManager.execute();
            }
        }

        @Override
        public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
            if (_eventListener != null) {
                _eventListener.didEnterRange(beacon, proximity);
            }
            _eventTracker.trackProximity("enter", beacon, proximity);
            _profileTracker.trackEnterBeacon(beacon.getId());
        }

        @Override
        public void didExitRange(MOCABeacon beacon) {
            if (_eventListener != null) {
                _eventListener.didExitRange(beacon);
            }
            _eventTracker.trackProximity("exit", beacon);
            _profileTracker.trackExitBeacon(beacon.getId());
        }

        @Override
        public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {
            if (_eventListener != null) {
                _eventListener.didBeaconProximityChange(beacon, prevProximity, curProximity);
            }
        }

        @Override
        public void didBeginSighting(MOCABeacon beacon) {
            _profileTracker.trackBeginBeaconSighting(beacon.getId());
        }

        @Override
        public void didEndSighting(MOCABeacon beacon, double duration) {
            // Sightings shorter than 3 are not tracked: a duration of 2.5 is dropped and 3.0 is
            // recorded, while the start of every sighting is always tracked.
            if (duration >= 3.) {
                _eventTracker.trackEndProximitySighting(beacon, duration);
                _profileTracker.trackEndBeaconSighting(beacon.getId(), duration);
            }
        }

        @Override
        public void didEnterPlace(MOCAPlace place) {
            if (_eventListener != null) {
                _eventListener.didEnterPlace(place);
            }
            _profileTracker.trackEnterPlace(place.getId());
            _eventTracker.trackProximity("enter", place);
        }

        @Override
        public void didExitPlace(MOCAPlace place) {
            if (_eventListener != null) {
                _eventListener.didExitPlace(place);
            }
            _profileTracker.trackExitPlace(place.getId());
            _eventTracker.trackProximity("exit", place);
        }

        @Override
        public void didEnterZone(MOCAZone zone) {
            if (_eventListener != null) {
                _eventListener.didEnterZone(zone);
            }
            _profileTracker.trackEnterZone(zone.getId());
            _eventTracker.trackProximity("enter", zone);
        }

        @Override
        public void didExitZone(MOCAZone zone) {
            if (_eventListener != null) {
                _eventListener.didExitZone(zone);
            }
            _profileTracker.trackExitZone(zone.getId());
            _eventTracker.trackProximity("exit", zone);
            // An exit counts only once the zone has been left for the delay: run the campaigns again then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRunCampaign();
                }
            }, ExitZoneTrigger.ZONE_EXIT_DELAY_MILIS + 1);
        }

        @Override
        public boolean handleCustomTrigger(String customAttribute) {
            // Reports false when no app listener is set.
            return (_eventListener != null && _eventListener.handleCustomTrigger(customAttribute));
        }

        @Override
        public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
            if (_eventListener != null) {
                _eventListener.didLoadedBeaconsData(beacons);
            }
        }
    }

    @Override
    public List<MOCABeacon> getBeacons() {
        // Returns a copy so callers cannot change the list held by _data, or an empty list before
        // any data is loaded.
        return _data != null ? new ArrayList<MOCABeacon>(_data.getBeacons()) : new LinkedList<MOCABeacon>();
    }

    @Override
    public List<MOCAPlace> getPlaces() {
        return _data != null ? new ArrayList<MOCAPlace>(_data.getPlaces())
                : new LinkedList<MOCAPlace>();

    }

    public List<Experience> getExperiences() {
        return _data != null ? new ArrayList<Experience>(_data.getExperiences())
                : new LinkedList<Experience>();
    }

    public List<Segment> getSegments() {
        return _data != null ? new ArrayList<Segment>(_data.getSegments())
                : new LinkedList<Segment>();
    }

    /**
     * Ignored when no data is loaded or the id is unknown. Otherwise it marks the place Inside and
     * re-runs campaigns if a CampaignManager exists.
     */
    public void onEnterGeoPlace(String placeId) {
        if (_data != null) {
            Resolver res = _data.getResolver();
            Place place = (Place) res.getPlaceById(placeId);
            if (place != null) {
                MLog.i("Enter place geofence: " + place.getName());
                place.updateState(MOCARegionState.Inside);
                if (_campaignManager != null) {
                    _campaignManager.execute();
                }
            }
        }
    }

    /**
     * Mirror of onEnterGeoPlace that marks the place Outside before re-running campaigns.
     */
    public void onExitGeoPlace(String placeId) {
        if (_data != null) {
            Resolver res = _data.getResolver();
            Place place = (Place) res.getPlaceById(placeId);
            if (place != null) {
                MLog.i("Exit place geofence: " + place.getName());
                place.updateState(MOCARegionState.Outside);
                if (_campaignManager != null) {
                    _campaignManager.execute();
                }
            }
        }
    }

    /**
     * Catches exceptions thrown synchronously by fetchAsync so start() still marks the manager as
     * started.
     */
    void fetchOnStart() {
        try {
            this.fetchAsync();
        } catch (Exception ex) {
            MLog.e("InitData Failed", ex);
        }
    }

    /**
     * A null argument leaves the current data in place. Under the instance lock, the order is:
     * attach the internal listener to the data, push it to every driver, update geofences when a
     * GeoManager exists and location permissions are granted, rebuild the CampaignManager, and
     * finally notify the app with a copy of the beacons, which getBeacons reads from the _data set
     * here.
     */
    void updateCurrentData(ProximityData data) {
        if (data == null) {
            MLog.w("Proximity data no yet available. [NOP]");
        } else {
            synchronized (this) {

                _data = data;
                _data.setListener(_internalListener);

                // Notify drivers
                for (ProximityDriver pd : _drivers) {
                    MLog.d("Update proximity data with driver.");
                    pd.update(data);
                }


                GeoManager gm = _context.getGeoManager();
                if (gm != null && MOCA.hasLocationPermissions()) {
                    gm.updateGeofences(_data.getPlacesWithGeofence());
                }

                _campaignManager = new CampaignManager(data.getCampaigns());
                _campaignManager.setActionHandler(_actionCentral);

                if (_eventListener != null) {
                    this._eventListener.didLoadedBeaconsData(getBeacons());
                }
            }
        }

    }

    /**
     * Ignored when no data is loaded or the id is null; an id with no matching action is only
     * logged.
     */
    public void handleActionFromPush(String actionId) {
        if (_data != null && actionId != null) {
            Action action = _data.findActionById(actionId);
            if (action == null) {
                MLog.w("Action from push not found: %s", actionId);
            } else {
                MLog.d("Handling action from push: %s", actionId);
                _actionCentral.handleActionFromPush(action);
            }
        }
    }

    public void handleActionFromPush(Action action) {
        if (action != null) {
            MLog.d("Handling action from remote push");
            this._actionCentral.handleActionFromPush(action);
        }
    }

    @Override
    public boolean existsSegment(String segmentName) {
        // True only when data is loaded, the name is non-null and a segment with that name exists.
        return (_data != null && segmentName != null && _data.findSegmentByName(segmentName) != null);
    }

    /**
     * Evaluates the named segment with a fresh Evaluator. It returns false when no data is loaded,
     * the name is null, no segment matches, or evaluation throws.
     */
    @Override
    public boolean acceptSegment(String segmentName) {
        boolean result = false;
        try {
            if (_data != null && segmentName != null) {
                Segment s = _data.findSegmentByName(segmentName);
                if (s != null) {
                    Evaluator evaluator = new Evaluator();
                    result = s.evaluate(evaluator);
                }
            }
        } catch (Exception ex) {
            MLog.e("Evaluate segment failed. Assume NO and continue.", ex);
        }
        return result;
    }

}
