/*
 * Checks that a simulated beacon sighting drives the SDK's proximity callbacks from beacon up to
 * zone and place, and back out again. Two dynamic-proxy recorders stand in for the app's event and
 * action listeners and append "method:id" strings to one shared list. The test waits for beacons
 * to load, places a beacon through BeaconRadio and advances the main looper so a scan runs, then
 * asserts the enter events and one custom action. After clearing the list it removes the beacon
 * and asserts the matching exits.
 */
package com.dortaro.moca;

import android.app.Application;
import android.os.Looper;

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
public class BeaconProximityTest extends SdkRig {

    private static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    /**
     * A CopyOnWriteArrayList, so appends from listener callbacks and the test's reads and clear()
     * need no extra locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    /** Records each call as "method:id" (beacon, zone or place id, or the action's argument). */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Only the first argument is checked for a beacon, zone or place. Otherwise the last
            // argument's String.valueOf is used, so a custom action records its argument.
            Object arg = args == null ? null : args[0];
            String id = arg instanceof MOCABeacon ? ((MOCABeacon) arg).getId()
                    : arg instanceof MOCAZone ? ((MOCAZone) arg).getId()
                    : arg instanceof MOCAPlace ? ((MOCAPlace) arg).getId() : String.valueOf(args[args.length - 1]);
            heard.add(method.getName() + ":" + id);
            // Boolean methods get TRUE because returning null for a primitive boolean would throw
            // NullPointerException on unboxing; void methods accept null.
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }

    private static void scan() {
        // Advances Robolectric's main looper clock by 2 seconds and runs every task posted within
        // that span, so delayed scan results arrive before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void tearDown() {
        // BeaconRadio is used through static methods, so beacons placed here would otherwise stay
        // for later tests.
        BeaconRadio.clear();
    }

    @Test
    public void beaconInRangeEntersBeaconZoneAndPlaceAndFiresThePlaceExperience() throws Exception {
        MOCAProximityService service = MOCA.getProximityService();
        service.setEventListener(recorder(MOCAProximityService.EventListener.class));
        service.setActionListener(recorder(MOCAProximityService.ActionListener.class));
        // The beacon placed below can only resolve to beacon-nave once the service's beacon list
        // is loaded, so the test blocks until it is non-empty.
        SdkRig.await("proximity data", () -> !service.getBeacons().isEmpty());

        // The same UUID, 100 and 2 identify this beacon again in removeBeacon below.
        BeaconRadio.placeBeacon(UUID, 100, 2, 3.0);   // the Nave beacon, Near
        scan();
        assertTrue(heard.toString(), heard.contains("didEnterRange:beacon-nave"));
        assertTrue(heard.toString(), heard.contains("didEnterZone:zone-nave"));
        assertTrue(heard.toString(), heard.contains("didEnterPlace:place-cathedral"));
        // the Welcome experience (enter place) hands its custom action to the app
        assertEquals(1, heard.stream().filter(s -> s.startsWith("performCustomAction:")).count());

        // Drops the enter events, so the exit assertions see only what the removal produced.
        heard.clear();
        BeaconRadio.removeBeacon(UUID, 100, 2);
        scan();
        assertTrue(heard.toString(), heard.contains("didExitRange:beacon-nave"));
        assertTrue(heard.toString(), heard.contains("didExitZone:zone-nave"));
        assertTrue(heard.toString(), heard.contains("didExitPlace:place-cathedral"));
    }
}
