// Stand-in for the BLE beacon library's BeaconManager (repackaged under com.dortaro.moca.drivers.alt):
// while a consumer is bound it scans every scan period on the main looper, ranges the beacons that
// BeaconRadio has in range into the RangeNotifier, and reports region enter/exit to the monitor.
package com.dortaro.moca.drivers.alt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    private static BeaconManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<BeaconConsumer> mConsumers = new HashSet<BeaconConsumer>();
    private final Map<String, Region> mMonitored = new LinkedHashMap<String, Region>();
    private final Map<String, Region> mRanged = new LinkedHashMap<String, Region>();
    private final Set<String> mInside = new HashSet<String>();
    private RangeNotifier mRangeNotifier;
    private MonitorNotifier mMonitorNotifier;
    private long mScanPeriod = 1100;
    private boolean mScanning;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            if (mConsumers.isEmpty()) {
                mScanning = false;
                return;
            }
            scan();
            mHandler.postDelayed(this, mScanPeriod);
        }
    };

    private BeaconManager(Context context) {
        mContext = context;
    }

    /** One manager per application; a new application (a new test) gets a new one. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext();
        // AltBeacon keeps the first manager it creates; this stub replaces it whenever the
        // application context differs.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new BeaconManager(app);
        }
        return sInstance;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        mRangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        mMonitorNotifier = notifier;
    }

    /** The scanning service connects on the main looper, as a bound service would. */
    public void bind(final BeaconConsumer consumer) {
        // AltBeacon binds its BeaconService through the consumer's bindService; this stub never
        // calls bindService and connects the consumer with a main-looper post instead.
        mConsumers.add(consumer);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConsumers.contains(consumer)) {
                    consumer.onBeaconServiceConnect();
                }
            }
        });
        if (!mScanning) {
            mScanning = true;
            mHandler.postDelayed(mScan, mScanPeriod);
        }
    }

    public void unbind(BeaconConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public void unbindAll() {
        mConsumers.clear();
    }

    public void setForegroundScanPeriod(long millis) {
        mScanPeriod = millis;
    }

    /**
     * AltBeacon applies the background scan periods while the app is in the background; this stub
     * ignores both and always scans at the foreground period.
     */
    public void setBackgroundScanPeriod(long millis) {
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
    }

    public Collection<Region> getMonitoredRegions() {
        return new ArrayList<Region>(mMonitored.values());
    }

    public void startMonitoringBeaconsInRegion(Region region) {
        mMonitored.put(region.getUniqueId(), region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) {
        mMonitored.remove(region.getUniqueId());
        mInside.remove(region.getUniqueId());
    }

    public void startRangingBeaconsInRegion(Region region) {
        mRanged.put(region.getUniqueId(), region);
    }

    public void stopRangingBeaconsInRegion(Region region) {
        mRanged.remove(region.getUniqueId());
    }

    /** One scan cycle: ranging results for every ranged region, then monitor state changes. */
    void scan() {
        Collection<Beacon> heard = BeaconRadio.heard();
        for (Region region : new ArrayList<Region>(mRanged.values())) {
            List<Beacon> found = matching(heard, region);
            if (mRangeNotifier != null) {
                mRangeNotifier.didRangeBeaconsInRegion(found, region);
            }
        }
        for (Region region : new ArrayList<Region>(mMonitored.values())) {
            boolean inside = !matching(heard, region).isEmpty();
            if (inside != mInside.contains(region.getUniqueId())) {
                if (inside) {
                    mInside.add(region.getUniqueId());
                } else {
                    mInside.remove(region.getUniqueId());
                }
                if (mMonitorNotifier != null) {
                    if (inside) {
                        mMonitorNotifier.didEnterRegion(region);
                    } else {
                        mMonitorNotifier.didExitRegion(region);
                    }
                    mMonitorNotifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
                }
            }
        }
    }

    private static List<Beacon> matching(Collection<Beacon> heard, Region region) {
        List<Beacon> found = new ArrayList<Beacon>();
        for (Beacon b : heard) {
            if (region.matches(b)) {
                found.add(b);
            }
        }
        return found;
    }
}
