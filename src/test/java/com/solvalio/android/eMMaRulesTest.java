/*
 * Checks the SDK's rules for requests that fail, for a server that switches the SDK off, and for
 * renamed or reserved server keys. Failures are forced by pointing the SDK at a closed local port.
 * The private pending store, failed lists and retry timer are reached by reflection, either
 * through the base class or directly. Each test then restores a working URL or a new session and
 * waits until the server has the request and the SDK has let it go.
 */
package com.solvalio.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: pending requests and retries, the server's switch-off, the server key table. */
@RunWith(RobolectricTestRunner.class)
public class eMMaRulesTest extends eMMaTestSupport {
    /**
     * Port 9 on loopback. The tests expect every request sent here to fail, so it lands in both
     * the pending store and the failed lists.
     */
    private static final String DOWN = "http://127.0.0.1:9/emma/";

    /**
     * A fresh Activity taken through onCreate to onResume, for the SDK calls that take an
     * Activity.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void requestsMadeOfflineAreKeptAndSentOnTheNextStart() throws Exception {
        started();
        Activity activity = activity();
        // The endpoint switch applies at run time, so only requests made after it fail.
        eMMa.getInstance().setWebServiceURL(DOWN);
        eMMa.trackEvent(activity, "sent_offline");
        // pending searches the SDK's stored requests and failed searches its retry lists. The
        // event must sit in both.
        waitFor(() -> pending("sent_offline") && failed("sent_offline"));
        // restart() inside startSession nulls the URL set above, so the new session talks to the
        // default address and must send the stored event, then drop it from the store.
        startSession(APP_KEY);
        waitFor(() -> find("trackevent", "eventName", "sent_offline") != null && !pending("sent_offline"));
    }

    @Test
    public void failedRequestsAreRetriedByTheTimer() throws Exception {
        started();
        Activity activity = activity();
        eMMa.onStart(activity);
        eMMa.getInstance().setWebServiceURL(DOWN);
        eMMa.trackEvent(activity, "retried");
        waitFor(() -> pending("retried") && failed("retried"));
        // The working address, the same one configurationAndDebugOutput reads as the default.
        eMMa.getInstance().setWebServiceURL("http://127.0.0.1:18089/emma/");
        // The retry task is private, so it is built by reflection and run once on this thread
        // instead of waiting for the Timer. The no-argument constructor lookup works only because
        // the nested class is static.
        Class<?> timerClass = Class.forName("com.solvalio.android.eMMaBaseSDK$timerClass");
        Constructor<?> round = timerClass.getDeclaredConstructor();
        round.setAccessible(true);
        ((Runnable) round.newInstance()).run();
        // One retry round must deliver the event and clear it from both the pending store and the
        // failed lists.
        waitFor(() -> find("trackevent", "eventName", "retried") != null && !pending("retried") && !failed("retried"));
    }

    @Test
    public void serverSwitchesTheSdkOffUntilTheAppKeyChanges() throws Exception {
        // A start with this key first succeeds. The server's refusal is met only on the start that
        // follows.
        startSession("retired-emma-key");
        // next start: the server answers the user update with "deprecated"
        restart();
        eMMa.starteMMaSession(RuntimeEnvironment.getApplication(), "retired-emma-key");
        // The true default keeps the wait going until the SDK writes false, which is the
        // switch-off.
        waitFor(() -> !prefs().getBoolean("eMMa_Is_Active", true));
        eMMa.trackEvent(activity(), "while_off");
        // While switched off, trackEvent queues nothing. This is checked at once, with no wait.
        assertFalse(pending("while_off"));

        // startSession returns only after the new start event reached the server, so the flag is
        // read without polling.
        startSession(APP_KEY);
        assertTrue(prefs().getBoolean("eMMa_Is_Active", false));
    }

    @Test
    public void serverKeysCanBeReplacedAndReservedNamesAreRefused() throws Exception {
        started();
        Activity activity = activity();
        // The custom table renames the event name field, so the server must receive the event
        // under "event" instead of eventName.
        eMMaServerKeys keys = new eMMaServerKeys();
        keys.setKey(eMMaServerKeys.ServerKey.EVENT_NAME, "event");
        eMMa.getInstance().setServerKeys(keys);
        eMMa.trackEvent(activity, "renamed_key");
        waitFor(() -> find("trackevent", "event", "renamed_key") != null);

        // a table without a key falls back to the default table
        eMMa.getInstance().setServerKeys(new eMMaServerKeys() {
            @Override
            public void initServerKeys() {
                // Only the log tag is set here, so the event name key must come from the default
                // table.
                setKey(ServerKey.LOGTAG, "eMMa");
            }
        });
        eMMa.trackEvent(activity, "default_key");
        waitFor(() -> find("trackevent", "eventName", "default_key") != null);

        // email is refused as a user-info name. The later reserved_test request is the marker that
        // the earlier one had time to go out before the null check.
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("email", "taken@example.com"));
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("reserved_test", "done"));
        waitFor(() -> find("updateuser", "reserved_test", "done") != null);
        assertNull(find("updateuser", "email", "taken@example.com"));
    }
}
