package com.dortaro.moca;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.location.DeviceLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends SdkRig {

    /**
     * A CopyOnWriteArrayList, so appends from callbacks and the test's polling need no extra
     * locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    @After
    public void tearDown() {
        // DeviceLocation is used through static methods, so the location set here would otherwise
        // carry into later tests.
        DeviceLocation.reset();
    }

    @Test
    public void enteringThePlaceGeofenceEntersThePlaceFiresItsTriggersAndTracksTheLocation() throws Exception {
        SdkRig.drainTasks();   // the first sync answers while the location client is still connecting
        MOCAProximityService service = MOCA.getProximityService();
        service.setEventListener((MOCAProximityService.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MOCAProximityService.EventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("didEnterPlace")) heard.add("enter:" + ((MOCAPlace) args[0]).getId());
                    if (method.getName().equals("didExitPlace")) heard.add("exit:" + ((MOCAPlace) args[0]).getId());
                    // Boolean callbacks answer FALSE; null would throw on unboxing.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        service.setActionListener((MOCAProximityService.ActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MOCAProximityService.ActionListener.class}, (proxy, method, args) -> {
                    // Only the method name is kept, so the Welcome check below matches
                    // performCustomAction whatever its argument.
                    heard.add(method.getName());
                    return Boolean.TRUE;
                }));
        SdkRig.await("proximity data", () -> !service.getPlaces().isEmpty());
        assertTrue(MOCA.shared().switchboard().geoTracking().isRunning());
        // Runs the tasks posted to the main looper during the next second before the first
        // location is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        DeviceLocation.setLocation(39.5676, 2.6485, 10f);   // inside the cathedral's 150 m fence
        SdkRig.await("place enter", () -> heard.contains("enter:place-cathedral"));
        assertTrue(heard.toString(), heard.contains("performCustomAction"));   // the Welcome experience
        // The location update is also stored on the instance.
        assertNotNull(MOCA.shared().getInstance().getLastLocation());

        DeviceLocation.setLocation(39.5800, 2.6600, 10f);   // 1.7 km away
        SdkRig.await("place exit", () -> heard.contains("exit:place-cathedral"));
        // After the exit the stored location is the second fix (latitude 39.58), not the first.
        assertEquals(39.58, MOCA.shared().getInstance().getLastLocation().getLatitude(), 1e-6);
    }
}
