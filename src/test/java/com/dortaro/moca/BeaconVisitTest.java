package com.dortaro.moca;

import android.app.Application;
import android.os.Looper;

import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.drivers.alt.BeaconRadio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconVisitTest extends SdkRig {

    private static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    /**
     * Thread-safe, since the action listener may add to it off the test thread.
     */
    private final List<String> shown = new CopyOnWriteArrayList<String>();

    @After
    public void tearDown() {
        BeaconRadio.clear();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Takes the SDK as the app started it (or starts the app again), with an action listener that records the html it is shown. */
    private void startSdk(Application app) throws Exception {
        // With null, the SDK the app already started is kept. With an app, the SDK starts again as
        // a new process would.
        if (app != null) {
            SdkRig.restart(app);
        }
        MOCAProximityService service = MOCA.getProximityService();
        service.setActionListener((MOCAProximityService.ActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MOCAProximityService.ActionListener.class}, (proxy, method, args) -> {
                    // Both methods carry the html or alert text in args[1]. Other calls go
                    // unrecorded but still answer true.
                    if (method.getName().equals("showHtmlWithString") || method.getName().equals("displayNotificationAlert")) shown.add((String) args[1]);
                    return Boolean.TRUE;
                }));
        SdkRig.await("proximity data", () -> !service.getBeacons().isEmpty());
    }

    private static PropertyContainer history(String collection, String id) throws Exception {
        // Drains pending tasks first, so the visit's writes are stored before the collection is
        // read.
        SdkRig.drainTasks();
        return MOCA.shared().getStorageManager().loadCollection(collection).get(id);
    }

    /** The Nave beacon comes Near, stays there 3 s (the shortest sighting kept), goes Far, then out of range. */
    private static void visitNave() throws InterruptedException {
        // A distance of 3.0 reads as Near.
        BeaconRadio.placeBeacon(UUID, 100, 2, 3.0);
        idle(2);
        // Real time has to pass as well: the 3 s stay is measured on the wall clock, which idleFor
        // does not move.
        Thread.sleep(3000);
        // At 15.0 the beacon reads as Far, which ends the Near sighting.
        BeaconRadio.placeBeacon(UUID, 100, 2, 15.0);
        idle(2);
        BeaconRadio.removeBeacon(UUID, 100, 2);
        idle(2);
    }

    @Test
    public void leavingTheCathedralGivesTheGoodbyeOnceTheZoneHasBeenLeftForTenSeconds() throws Exception {
        startSdk(null);
        visitNave();                                    // welcomed on coming Near, leaves 3 s later
        Thread.sleep(10100);                            // past the exit delay and the group's 10 s wait since the welcome
        // Lets the delayed checks queued on the main looper run.
        idle(10);
        assertTrue(shown.toString(), shown.contains("Thanks for visiting Palma Cathedral"));
    }

    @Test
    public void visitsAreKeptInTheHistoryWithTheirDwellAndRestoredOnRestart() throws Exception {
        startSdk(null);
        visitNave();
        PropertyContainer beacon = history("hbeacons", "beacon-nave");
        assertEquals(1L, (long) beacon.getLongProperty("sightings"));
        assertEquals(1L, (long) beacon.getLongProperty("visits"));
        long dwell = beacon.getLongProperty("sumLengths");
        // The dwell is in seconds: at least the 3 s stay, and under 10 to leave room for the
        // idles.
        assertTrue("dwell " + dwell, dwell >= 3 && dwell < 10);
        PropertyContainer place = history("hplaces", "place-cathedral");
        assertEquals(1L, (long) place.getLongProperty("enters"));
        assertEquals(1L, (long) place.getLongProperty("exits"));
        // the culture route's segment (tags.culture >= 2) keeps its Nave guide from this visitor
        assertTrue(shown.toString(), shown.isEmpty());

        // a new process restores the history and adds to it; the visitor now has the segment's tag
        MOCA.getInstance().addTag("culture", "2");
        // Stopping and draining stores the history before the restart, so the second visit adds to
        // a complete record.
        MOCA.shared().getProximityManager().stop();
        SdkRig.drainTasks();
        startSdk((Application) MOCA.getApplication());
        visitNave();
        // A count of 2 shows the restored history was added to, not replaced.
        assertEquals(2L, (long) history("hbeacons", "beacon-nave").getLongProperty("visits"));
        assertEquals(2L, (long) history("hplaces", "place-cathedral").getLongProperty("enters"));
        // now in the segment: the Nave guide is shown once on coming Near
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("The Nave"));
    }
}
