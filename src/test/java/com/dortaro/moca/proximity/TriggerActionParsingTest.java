/*
 * Checks that TriggerFactory and ActionFactory build the right class from each '@type', reject
 * malformed or unresolvable JSON with JSONException, and that triggers fire on state crossings
 * only. setUp builds one place with one zone and one beacon in that zone, registering each in a
 * Resolver so trigger JSON can name them by id. Tests then update place or beacon state and call
 * evaluateWithTime; a trigger fires when the latest update moved into its target, and repeating
 * the same state clears that. Composite triggers also need a listener for custom children.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.proximity.action.CustomAction;
import com.dortaro.moca.proximity.action.LocalPushNotificationAction;
import com.dortaro.moca.proximity.action.OpenUrlAction;
import com.dortaro.moca.proximity.action.PlaySoundAction;
import com.dortaro.moca.proximity.action.PlayVideoAction;
import com.dortaro.moca.proximity.action.ShowCardAction;
import com.dortaro.moca.proximity.action.ShowHtmlAction;
import com.dortaro.moca.proximity.action.ShowImageAction;
import com.dortaro.moca.proximity.action.TagAction;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.BaseTrigger;
import com.dortaro.moca.proximity.trigger.CompositeTrigger;
import com.dortaro.moca.proximity.trigger.CustomTrigger;
import com.dortaro.moca.proximity.trigger.EnterBeaconRangeTrigger;
import com.dortaro.moca.proximity.trigger.EnterBeaconTrigger;
import com.dortaro.moca.proximity.trigger.EnterPlaceTrigger;
import com.dortaro.moca.proximity.trigger.EnterZoneTrigger;
import com.dortaro.moca.proximity.trigger.ExitBeaconTrigger;
import com.dortaro.moca.proximity.trigger.ExitPlaceTrigger;
import com.dortaro.moca.proximity.trigger.ExitZoneTrigger;
import com.dortaro.moca.proximity.trigger.TriggerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TriggerActionParsingTest {

    /**
     * Rebuilt before each test, so state set by one test never reaches another.
     */
    private Resolver resolver;
    private Place place;
    private Beacon beacon;

    @Before
    public void setUp() throws Exception {
        resolver = new Resolver();
        // org.json parses this lenient form, with unquoted keys and single quotes.
        place = Place.fromJson(new JSONObject("{placeId:'p1', config:{name:'Cathedral', description:'d'},"
                + " zones:[{zoneId:'z1', config:{name:'Nave'}}]}"));
        resolver.add(place);
        // The beacon resolves zoneId z1 through the resolver, so the place holding that zone must
        // be added first.
        beacon = Beacon.fromJson(new JSONObject("{beaconId:'b1', createdAt:1, zoneId:'z1',"
                + " config:{uuid:'F7826DA6-4FA2-4E98-8024-BC5B71E0893E', name:'Nave', major:100, minor:-1}}"), resolver);
        resolver.add(beacon);
    }

    /**
     * Triggers need the resolver to turn ids into the place, zone or beacon objects; actions name
     * none, so action takes no resolver.
     */
    private Trigger trigger(String json) throws JSONException {
        return TriggerFactory.triggerFromJson(new JSONObject(json), resolver);
    }

    private static Action action(String json) throws JSONException {
        return ActionFactory.actionFromJson(new JSONObject(json));
    }

    /**
     * MOCAProximity.valueOf is case-sensitive, so callers pass constant names such as "Near";
     * "near" would throw IllegalArgumentException.
     */
    private void range(String proximity) {
        BeaconState state = new BeaconState();
        state.setKey(beacon.getBeaconKey());
        state.setProximity(MOCAProximity.valueOf(proximity));
        beacon.updateState(state);
    }

    /** An event listener that answers handleCustomTrigger with the given value, nothing else. */
    private static ProximityEventListener listener(final boolean custom) {
        // Every other method, Object's included, returns null, which a primitive return type turns
        // into a NullPointerException.
        return (ProximityEventListener) Proxy.newProxyInstance(ProximityEventListener.class.getClassLoader(),
                new Class<?>[]{ProximityEventListener.class},
                (proxy, method, args) -> method.getName().equals("handleCustomTrigger") ? custom : null);
    }

    @Test
    public void triggersAndActionsAreBuiltFromTheirTypeNames() throws Exception {
        assertTrue(trigger("{'@type':'EnterPlaceTrigger', placeId:'p1'}") instanceof EnterPlaceTrigger);
        // Type names match regardless of case.
        assertTrue(trigger("{'@type':'exitplacetrigger', placeId:'p1'}") instanceof ExitPlaceTrigger);
        assertTrue(trigger("{'@type':'EnterZoneTrigger', zoneId:'z1'}") instanceof EnterZoneTrigger);
        assertTrue(trigger("{'@type':'ExitZoneTrigger', zoneId:'z1'}") instanceof ExitZoneTrigger);
        assertTrue(trigger("{'@type':'EnterBeaconTrigger', beaconId:'b1'}") instanceof EnterBeaconTrigger);
        assertTrue(trigger("{'@type':'ExitBeaconTrigger', beaconId:'b1'}") instanceof ExitBeaconTrigger);
        // BeaconProximityTrigger builds an EnterBeaconRangeTrigger, and here the proximity is
        // accepted in lower case.
        assertTrue(trigger("{'@type':'BeaconProximityTrigger', beaconId:'b1', proximity:'near'}") instanceof EnterBeaconRangeTrigger);
        assertTrue(trigger("{'@type':'CustomTrigger', customAttribute:'vip'}") instanceof CustomTrigger);
        // The list holds child trigger JSON parsed by the same factory.
        assertTrue(trigger("{'@type':'CompositeTrigger', list:[{'@type':'EnterZoneTrigger', zoneId:'z1'}]}") instanceof CompositeTrigger);

        // A beacon source brings its zone and place, so the action events name all three.
        Trigger t = trigger("{'@type':'EnterBeaconTrigger', beaconId:'b1'}");
        // The beacon source leads to its zone z1 and to p1, the place holding it.
        assertEquals("z1", t.getSource().getZone().getId());
        assertEquals("p1", t.getSource().getPlace().getId());

        // Content actions take their text from content.default.
        assertTrue(action("{'@type':'OpenUrlAction', content:{default:'http://a.example/'}}") instanceof OpenUrlAction);
        assertTrue(action("{'@type':'ShowImageAction', content:{default:'i'}}") instanceof ShowImageAction);
        assertTrue(action("{'@type':'ShowHtmlAction', content:{default:'<p/>'}}") instanceof ShowHtmlAction);
        assertTrue(action("{'@type':'PlayVideoAction', content:{default:'v'}}") instanceof PlayVideoAction);
        assertTrue(action("{'@type':'PlaySoundAction', content:{default:'s'}}") instanceof PlaySoundAction);
        assertTrue(action("{'@type':'CustomAction', customArgument:'x'}") instanceof CustomAction);
        // Action type names also match regardless of case; bgAlert.default becomes the background
        // alert.
        Action alert = action("{'@type':'localpushnotificationaction', content:{default:'Hi'}, bgAlert:{default:'Come'}}");
        assertTrue(alert instanceof LocalPushNotificationAction);
        assertEquals("Hi", alert.getContent());
        assertEquals("Come", alert.getBackgroundAlert());
        Action card = action("{'@type':'ShowCardAction', cardProvider:'google-wallet', content:{default:'c'}}");
        assertTrue(card instanceof ShowCardAction);
        // The provider 'google-wallet' appears in the caption as "googlewallet".
        assertEquals("show googlewallet card", card.getCaption());
        Action tag = action("{'@type':'TagAction', tagName:'culture', actionValue:'+1'}");
        assertTrue(tag instanceof TagAction);
        // TagAction's content joins tagName and actionValue.
        assertEquals("tag culture, value +1", tag.getContent());
    }

    @Test
    public void unknownTypesAndUnresolvedReferencesAreRejected() {
        // Each entry must throw JSONException; proximity 'Unknown' is refused as a target even
        // though range accepts it as a state.
        String[] triggers = {
                "{placeId:'p1'}",                                             // no type
                "{'@type':'NearPlaceTrigger', placeId:'p1'}",                 // unknown type
                "{'@type':'EnterPlaceTrigger', placeId:'nowhere'}",           // unknown place
                "{'@type':'BeaconProximityTrigger', beaconId:'b1', proximity:'Unknown'}",
                "{'@type':'BeaconProximityTrigger', beaconId:'b1'}",          // no proximity
                "{'@type':'CustomTrigger'}",                                  // no attribute
                "{'@type':'CompositeTrigger', list:[]}",                      // empty composite
                "{'@type':'CompositeTrigger', list:[{'@type':'ExitZoneTrigger', zoneId:'z9'}]}", // bad child
        };
        // fail throws AssertionError, not JSONException, so an accepted entry escapes the catch
        // and fails the test.
        for (String json : triggers) {
            try {
                trigger(json);
                fail("accepted " + json);
            } catch (JSONException expected) {
            }
        }
        // 'paper' is not an accepted cardProvider, so the ShowCardAction entry is refused.
        String[] actions = {
                "{content:{default:'x'}}",                                    // no type
                "{'@type':'ShowMovieAction', content:{default:'x'}}",         // unknown type
                "{'@type':'ShowCardAction', cardProvider:'paper', content:{default:'c'}}",
                "{'@type':'TagAction', tagName:'culture'}",                   // no value
                "{'@type':'OpenUrlAction'}",                                  // no content
        };
        for (String json : actions) {
            try {
                action(json);
                fail("accepted " + json);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void placeAndBeaconRangeTriggersFireOnTheCrossingOnly() throws Exception {
        Trigger enter = trigger("{'@type':'EnterPlaceTrigger', placeId:'p1'}");
        Trigger exit = trigger("{'@type':'ExitPlaceTrigger', placeId:'p1'}");
        Date now = new Date();
        // The first Inside is a crossing from the place's initial state, so enter fires and exit
        // doesn't.
        place.updateState(MOCARegionState.Inside);
        assertTrue(enter.evaluateWithTime(now));
        assertFalse(exit.evaluateWithTime(now));
        // Repeating Inside is no change, so enter stays quiet.
        place.updateState(MOCARegionState.Inside);
        assertFalse(enter.evaluateWithTime(now));
        // Outside is the crossing exit waits for; enter stays false.
        place.updateState(MOCARegionState.Outside);
        assertTrue(exit.evaluateWithTime(now));
        assertFalse(enter.evaluateWithTime(now));

        Trigger near = trigger("{'@type':'BeaconProximityTrigger', beaconId:'b1', proximity:'Near'}");
        range("Far");
        assertFalse(near.evaluateWithTime(now));
        // Far to Near moves into the target range and fires.
        range("Near");
        assertTrue(near.evaluateWithTime(now));
        // Near to Immediate stays within the range, so it doesn't fire again.
        range("Immediate");
        assertFalse(near.evaluateWithTime(now));
        // Unknown leaves the range, so the following Immediate counts as entering it and fires.
        range("Unknown");
        range("Immediate");
        assertTrue(near.evaluateWithTime(now));
    }

    @Test
    public void compositeFiresWhenEveryChildFiresOnceTheDataHandsOnItsListener() throws Exception {
        // Both children must fire: the place entry and the custom attribute 'vip', which the
        // listener answers.
        Trigger composite = trigger("{'@type':'CompositeTrigger', list:["
                + "{'@type':'EnterPlaceTrigger', placeId:'p1'}, {'@type':'CustomTrigger', customAttribute:'vip'}]}");
        Date now = new Date();
        place.updateState(MOCARegionState.Inside);
        // Without a listener the custom child can't be answered, so the composite fails though the
        // place has been entered.
        assertFalse(composite.evaluateWithTime(now));   // no listener yet

        ((BaseTrigger) composite).setListener(listener(false));
        assertFalse(composite.evaluateWithTime(now));   // the app declines the custom child
        ((BaseTrigger) composite).setListener(listener(true));
        // The place crossing still holds after the failed evaluations, since it follows the last
        // state update.
        assertTrue(composite.evaluateWithTime(now));
        place.updateState(MOCARegionState.Inside);
        // Repeating Inside clears the place child's crossing, so the composite fails though the
        // listener still accepts.
        assertFalse(composite.evaluateWithTime(now));   // the place child no longer fires
    }
}
