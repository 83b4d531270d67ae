/*
 * Builds SDK actions from JSON and fires them through the proximity service's ActionCentral under
 * Robolectric, checking both routes. The app's ActionListener is a dynamic proxy that records each
 * method name it is asked and answers with appHandles. The SDK's default handlers are observed
 * through toasts, started intents, notifications, tag values and the media player. The second test
 * covers throttling of proximity fires, the background notification, and an action filter that
 * runs before the listener. The names in asked are compared in order, so each assertion depends on
 * the order of the fire calls.
 */
package com.dortaro.moca;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.proximity.handler.ActionCentral;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each action goes to the app's ActionListener first; where the app declines, the SDK's default
 * handler carries it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionRoutingTest extends SdkRig {

    /**
     * Written by the listener proxy and read by the assertions; a copy-on-write list lets a
     * listener call from another thread add a name without extra locking.
     */
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private Application app;
    private ActionCentral central;
    /**
     * What the proxy returns for every listener method; false means the app declines and the
     * default handler runs.
     */
    private boolean appHandles;

    @Before
    public void setUp() throws Exception {
        app = app();
        central = ((ProximityManager) MOCA.getProximityService()).getActionCentral();
        // A dynamic proxy answers every method of the interface with one body, so each listener
        // method is recorded without writing it out.
        MOCA.getProximityService().setActionListener((MOCAProximityService.ActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MOCAProximityService.ActionListener.class},
                (proxy, method, args) -> {
                    asked.add(method.getName());
                    return appHandles;
                }));
    }

    private static Action action(String json) throws Exception {
        return ActionFactory.actionFromJson(new JSONObject(json));
    }

    /** Fires the action as a clicked notification does (a proximity fire is throttled); true if it fired. */
    private boolean fire(String json) throws Exception {
        return action(json).fire(Situation.PushClicked, central);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void whereTheAppDeclinesTheDefaultHandlerCarriesEachActionOut() throws Exception {
        // With an activity in the foreground, the local push shows as a toast.
        Robolectric.buildActivity(Activity.class).setup();   // the app is in the foreground
        // Unlike the other actions in this test, this one is fired as a proximity event.
        action("{'@type':'LocalPushNotificationAction', content:{default:'Mass at 19:00'}}").fire(Situation.Proximity, central);
        assertEquals("Mass at 19:00", ShadowToast.getTextOfLatestToast());
        fire("{'@type':'ShowHtmlAction', content:{default:'<p>Nave</p>'}}");
        assertEquals("<p>Nave</p>", started().getStringExtra("com.dortaro.moca.ui.ACTION_EMBEDDED_HTML"));
        fire("{'@type':'OpenUrlAction', content:{default:'https://seu.example/'}}");
        assertEquals("https://seu.example/", started().getStringExtra("com.dortaro.moca.ui.ACTION_URL"));
        // A geo URI is not given the ACTION_URL extra like the http one above; it goes out as an
        // ACTION_VIEW intent with the URI as its data.
        fire("{'@type':'OpenUrlAction', content:{default:'geo:39.5675,2.6484'}}");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("geo:39.5675,2.6484", view.getDataString());
        fire("{'@type':'ShowImageAction', content:{default:'https://seu.example/rose.png'}}");
        assertEquals("https://seu.example/rose.png", started().getStringExtra("com.dortaro.moca.ui.ACTION_URL"));
        fire("{'@type':'PlayVideoAction', content:{default:'https://seu.example/nave.mp4'}}");
        assertEquals("video/*", started().getType());
        fire("{'@type':'ShowCardAction', cardProvider:'google-wallet', content:{default:'https://seu.example/pass'}}");
        assertTrue(started().getDataString().startsWith("market://details?id=com.attidomobile.passwallet"));
        // The tag starts unset and '+1' adds one, giving 1.0; the delta of 0 requires an exact
        // match.
        fire("{'@type':'TagAction', tagName:'culture', actionValue:'+1'}");
        assertEquals(1.0, MOCA.getInstance().getTagValue("culture"), 0);

        // A one-element array lets the lambda hand the created player back to the test.
        final MediaPlayer[] player = new MediaPlayer[1];
        // The shadow player needs media info registered for its data source before it can prepare
        // and play: a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.provider.Settings.System.getUriFor("notification_sound")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        fire("{'@type':'PlaySoundAction', content:{default:'notification_sound'}}");
        assertTrue(player[0].isPlaying());

        // fire returns true because the action fired, even though the default custom handler
        // starts nothing.
        assertTrue(fire("{'@type':'CustomAction', customArgument:'category 1'}"));
        assertNull(started());                            // nothing by default
        // One listener call per fire, in order; the local push is asked as
        // displayNotificationAlert and both URL actions as openUrl.
        assertEquals("[displayNotificationAlert, showHtmlWithString, openUrl, openUrl, displayImageFromUrl, playVideoFromUrl,"
                + " displayPassFromUrl, addTag, playNotificationSound, performCustomAction]", asked.toString());
    }

    @Test
    public void theAppsListenerAndFilterComeFirstAndTheHandlerThrottlesProximityActions() throws Exception {
        // in the background, content waits behind a notification with the action's alert
        Action html = action("{'@type':'ShowHtmlAction', content:{default:'<p>Nave</p>'}, bgAlert:{default:'In the Nave'}}");
        // No activity is started in this test, so the app is in the background and the HTML waits
        // behind a notification carrying the bgAlert text.
        assertTrue(html.fire(Situation.Proximity, central));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("In the Nave", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // another proximity action within 5 s is held back; a clicked notification is not
        assertFalse(html.fire(Situation.Proximity, central));
        // The same check dated 5 s ahead passes, so the hold-back window ends by then.
        assertTrue(central.checkActionFire(Situation.Proximity, html, null, new Date(System.currentTimeMillis() + 5000)));
        // From here the proxy reports the action as handled, so the default handler must not start
        // an activity.
        appHandles = true;
        assertTrue(html.fire(Situation.PushClicked, central));
        assertNull(started());                            // the app showed it itself
        // Only two calls were recorded: the held-back proximity fire never reached the listener.
        assertEquals("[showHtmlWithString, showHtmlWithString]", asked.toString());

        // the app's filter may veto any action
        MOCA.getProximityService().setActionFilter(a -> false);
        asked.clear();
        // A filter returning false makes fire return false and keeps the listener from being asked
        // at all.
        assertFalse(html.fire(Situation.PushClicked, central));
        assertTrue(asked.isEmpty());
    }
}
