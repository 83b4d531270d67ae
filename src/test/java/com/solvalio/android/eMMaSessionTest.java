/*
 * Checks the SDK's session, event, user, order, referral and configuration behaviour. Each test
 * drives public eMMa calls, then reads the results back from the SDK's preferences or from the
 * requests the local backend recorded. Most tests begin with started(), which waits for the SDK
 * start made by the application itself. startSession is used where a test needs a new session in a
 * freshly reset process. Every server check polls with waitFor, and find takes the latest matching
 * request.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-5, 8 and 10: session, session length, events, user, orders, install referral, configuration. */
@RunWith(RobolectricTestRunner.class)
public class eMMaSessionTest extends eMMaTestSupport {

    /**
     * Collects the answers of getUserInfo and getUserID in fields. The other tests use it only as
     * an activity to pass in.
     */
    public static class UserActivity extends Activity implements eMMaUserInfoInterface {
        JSONObject info;
        int id;

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
            info = userInfo;
        }

        @Override
        public void OnGetUserID(int bagoID) {
            id = bagoID;
        }
    }

    @Test
    public void sessionStartRegistersTheDevice() throws Exception {
        // started by the app itself (Quadedor.onCreate)
        waitFor(() -> prefs().getBoolean("eMMa_Already_Started", false) && prefs().contains("eMMaGCMSenderId"));
        // The advertising id stored by the SDK is the device's udid in both the newuser request
        // and the start-session request.
        String udid = prefs().getString("eMMa_GoogleAID", "");
        assertEquals("51", find("newuser", "udid", udid).getString("emma_build"));
        assertEquals(udid, find("trackevent", "eventName", "emma_start_session").getString("udid"));
        // The sender id from the server's answer is stored under eMMaGCMSenderId. started() waits
        // on this key as the end of the app's own SDK start.
        assertEquals("418720339856", prefs().getString("eMMaGCMSenderId", ""));
    }

    @Test
    public void sessionLengthGoesOutWithTheUser() throws Exception {
        // Waits for the SDK start made in the application's onCreate rather than starting a
        // session itself.
        started();
        Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // The start date is backdated only after onStart, so the 90 s value is what onStop and the
        // next user update see.
        eMMa.onStart(activity);
        // the session began 90 s ago
        prefs().edit().putString("kInitialDate_1", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 90000))).commit();
        eMMa.onStop(activity);
        waitFor(() -> find("trackevent", "eventName", "emma_end_session") != null);
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("beach", "Es Trenc"));
        waitFor(() -> find("updateuser", "beach", "Es Trenc") != null);
        // The session length goes out with the next updateuser request, not with the end event. It
        // is the 90 s backdating plus the time the waits took, so 90 up to just under 95 passes; a
        // 2.3 s run, for example, gives 92.3.
        double seconds = Double.parseDouble(find("updateuser", "beach", "Es Trenc").getString("emma_session_time"));
        assertTrue(seconds >= 90 && seconds < 95);
    }

    @Test
    public void customEventsReachTheServer() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        eMMa.onStart(activity);
        // The one-argument trackEvent takes no activity and must still reach the server.
        eMMa.trackEvent("poi_opened");
        waitFor(() -> find("trackevent", "eventName", "poi_opened") != null);
        // An empty event name is sent in between. The test only requires that the later
        // booking_made still arrives.
        eMMa.trackEvent(activity, "");
        eMMa.trackEvent(activity, "booking_made");
        waitFor(() -> find("trackevent", "eventName", "booking_made") != null);
    }

    @Test
    public void userIsRegisteredLoggedInTaggedAndReadBack() throws Exception {
        started();
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Registration stores the customer id in preferences under eMMa_UserID, which the wait
        // below polls.
        eMMa.registerUserID(activity, "u-42", "ana@example.com");
        waitFor(() -> "u-42".equals(prefs().getString("eMMa_UserID", null)));
        eMMa.loginUserID(activity, null, null);
        waitFor(() -> find("firstlogin", "email", "ana@example.com") != null);
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("favourite_beach", "Cala Gran"));
        waitFor(() -> find("updateuser", "favourite_beach", "Cala Gran") != null);

        // next start: the server's copy of the user comes back
        startSession(APP_KEY);
        UserActivity next = Robolectric.buildActivity(UserActivity.class).setup().get();
        eMMa.getUserInfo(next);
        eMMa.getUserID(next);
        // The id field starts at 0, so a positive id shows that the callback ran.
        waitFor(() -> next.info != null && next.info.has("email") && next.id > 0);
        // The read-back user merges registration, login and extra info. customerid holds the id
        // given to registerUserID.
        assertEquals("ana@example.com", next.info.getString("email"));
        assertEquals("Cala Gran", next.info.getString("favourite_beach"));
        assertEquals("u-42", next.info.getString("customerid"));
    }

    @Test
    public void ordersAreTrackedAndCancelled() throws Exception {
        started();
        Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        eMMa.loginUserID(activity, "u-7", "joan@example.com");
        waitFor(() -> "u-7".equals(prefs().getString("eMMa_UserID", null)));
        // Amount 54.5 in JPY with a coupon. The products below total 2 × 25 + 4.5 = 54.5.
        eMMa.startOrder(activity, "o-1001", 54.5f, "JPY", "QDR-BOAT10");
        eMMa.addProduct("boat-tour", "Boat tour", 2, 25f);
        eMMa.addProduct("drink", "Drink", 1, 4.5f);
        // Sends the started order with both added products in one addpurchase request.
        eMMa.trackOrder(activity);
        waitFor(() -> find("addpurchase", "orderid", "o-1001") != null);
        JSONObject order = find("addpurchase", "orderid", "o-1001");
        assertEquals("u-7", order.getString("customerid"));
        // The coupon travels under the key cupon.
        assertEquals("QDR-BOAT10", order.getString("cupon"));
        assertEquals(2, order.getJSONArray("products").length());
        // the server took it in EUR (299): done, not repeated
        waitFor(() -> !pending("o-1001"));
        eMMa.cancelOrder(activity, "o-1001");
        waitFor(() -> find("updatepurchase", "orderid", "o-1001") != null);
        assertEquals("1", find("updatepurchase", "orderid", "o-1001").getString("estado"));
    }

    @Test
    public void installReferralGoesOutOnce() throws Exception {
        Application app = started();
        Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // A URL-encoded referrer: %3D is = and %26 is &, so it reads utm_source=newsletter,
        // utm_medium=emma, utm_campaign=summer, utm_term=beach.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demma%26utm_campaign%3Dsummer%26utm_term%3Dbeach"));
        // Each utm field is kept in preferences under its own name. utm_medium appearing shows the
        // receiver has run.
        waitFor(() -> "emma".equals(prefs().getString("utm_medium", null)));
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("step", "installed"));
        waitFor(() -> find("updateuser", "step", "installed") != null);
        // utm_campaign goes out as emma_referrer_id and utm_term as emma_utm_term, on the first
        // updateuser after the install.
        assertEquals("summer", find("updateuser", "step", "installed").getString("emma_referrer_id"));
        assertEquals("beach", find("updateuser", "step", "installed").getString("emma_utm_term"));
        // The second update carries no referrer fields, so the referral rides on one user update
        // only.
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("step", "opened"));
        waitFor(() -> find("updateuser", "step", "opened") != null);
        assertFalse(find("updateuser", "step", "opened").has("emma_referrer_id"));
    }

    @Test
    public void configurationAndDebugOutput() throws Exception {
        started();
        assertEquals("2.4.1", eMMa.getSDKVersion());
        // With no URL set in this process, the SDK reports the local test server's address.
        assertEquals("http://127.0.0.1:18089/emma/", eMMa.getInstance().getWebServiceURL());
        // ShadowLog keeps earlier lines, so it is cleared before checking that nothing is logged
        // under the eMMa tag while output is off.
        ShadowLog.clear();
        eMMa.setDebuggerOutput(false);
        eMMa.trackEvent(Robolectric.buildActivity(UserActivity.class).setup().get(), "quiet");
        assertTrue(ShadowLog.getLogsForTag("eMMa").isEmpty());
        // With output back on, the same call logs at once and is read without waiting. restart()
        // turns output on again for the next test.
        eMMa.setDebuggerOutput(true);
        eMMa.trackEvent(Robolectric.buildActivity(UserActivity.class).setup().get(), "loud");
        assertFalse(ShadowLog.getLogsForTag("eMMa").isEmpty());
    }
}
