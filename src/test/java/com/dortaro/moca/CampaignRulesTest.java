package com.dortaro.moca;

import android.app.Application;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cloud's proximity data evaluated at chosen times: repeat, campaign and group caps and waits,
 * and a composite trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest extends SdkRig {

    /**
     * Milliseconds, used to build evaluation times as offsets from t0.
     */
    private static final long MIN = 60 * 1000L;
    private static final long HOUR = 60 * MIN;

    private final List<String> fired = new CopyOnWriteArrayList<String>();
    private ProximityData data;
    private Beacon nave;
    private ActionHandler handler;
    private long t0;

    @Before
    public void setUp() throws Exception {
        data = new ProximityData(new JSONObject(new String(StandInServer.readData("moca-proximity.json"), "UTF-8")));
        // The data's own listener answers false to every boolean callback and null to the rest, so
        // firings are recorded only through the handler passed to run().
        data.setListener((ProximityEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProximityEventListener.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        nave = (Beacon) data.getResolver().getBeaconById("beacon-nave");
        // an action handler that lets every action fire and records it
        handler = (ActionHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ActionHandler.class},
                (proxy, method, args) -> {
                    // Records only methods whose names start with didFired, taking the action id
                    // from their second argument, so fired keeps the order of firings.
                    if (method.getName().startsWith("didFired")) fired.add(((Action) args[1]).getActionId());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // Today at 9 o'clock local time. Minutes, seconds and milliseconds keep the current clock
        // values, so t0 differs between runs, but every time in the tests is an offset from it.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        t0 = today.getTimeInMillis();
    }

    /**
     * Replaces the Nave beacon's state with a new proximity named after a MOCAProximity constant;
     * valueOf throws IllegalArgumentException for any other name.
     */
    private void range(String proximity) {
        BeaconState state = new BeaconState();
        state.setKey(nave.getBeaconKey());
        state.setProximity(MOCAProximity.valueOf(proximity));
        nave.updateState(state);
    }

    /**
     * Looks up the experience by id on each call and evaluates it at the given time; an unknown id
     * fails the test.
     */
    private boolean run(String experienceId, long when) {
        for (Experience e : data.getExperiences()) {
            if (e.getId().equals(experienceId)) {
                return e.evaluateWithTime(new Date(when), handler);
            }
        }
        throw new AssertionError(experienceId);
    }

    @Test
    public void repeatWaitsForTheNextDayAndTheCompositeGoodbyeWaitsForTheZoneExitAndTheGroup() throws Exception {
        range("Near");                                  // enters the Nave zone and the cathedral
        assertTrue(run("exp-welcome", t0));
        range("Unknown");
        range("Near");                                  // enters again two hours later
        assertFalse(run("exp-welcome", t0 + 2 * HOUR)); // repeat NextDay
        assertTrue(run("exp-welcome", t0 + 24 * HOUR));

        // Goodbye: left the place, and the Nave zone for 10 s, and the group's 10 s wait is over
        range("Unknown");
        // t1 is two minutes after the second welcome at t0 + 24 h.
        long t1 = t0 + 24 * HOUR + 2 * MIN;
        // Refused although t1 is 120 s past the welcome: the zone was left only a moment ago in
        // real time, short of its 10 s.
        assertFalse(run("exp-exit", t1));
        Thread.sleep(10100);
        // After the real-time sleep the zone condition holds, but at t0 + 24 h + 5 s only 5 s have
        // passed since the welcome, short of the group's 10 s wait.
        assertFalse(run("exp-exit", t0 + 24 * HOUR + 5000));
        // At t1, 120 s after that welcome, every condition holds.
        assertTrue(run("exp-exit", t1));
        // Two welcomes (at t0 and t0 + 24 h) and one goodbye; refused evaluations add nothing.
        assertEquals("[exp-welcome, exp-welcome, exp-exit]", fired.toString());
    }

    @Test
    public void campaignCapStopsTheNaveGuideAfterThreeShowsAnHourApart() {
        int shows = 0;
        // Each round goes Far then Near to make a new sighting, at 0, 30, 60, 90, 120 and 150 min
        // after t0.
        for (int i = 0; i < 6; i++) {                   // Near every 30 min
            range("Far");
            range("Near");
            if (run("exp-nave-html", t0 + i * 30 * MIN)) {
                shows++;
            }
        }
        assertEquals(3, shows);                         // at 0, 1 h and 2 h
        range("Far");
        range("Near");
        // A day later any hour-long wait is over, so this refusal comes from the cap on shows.
        assertFalse(run("exp-nave-html", t0 + 24 * HOUR));
    }
}
