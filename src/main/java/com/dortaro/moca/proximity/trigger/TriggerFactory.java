/*
 * Turns a JSON trigger description into a concrete trigger. It reads the "@type" value and passes
 * the whole object, with the Resolver for id lookups, to the matching constructor. Type names are
 * compared without regard to case. CompositeTrigger calls back into this factory for each child,
 * so nested descriptions are built recursively. An unknown type and, in the constructors shown, a
 * referenced id that the resolver cannot find are both reported as JSONException.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.helpers.Resolver;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerFactory {

    static final String MOCA_TRIGGER_TYPE_ENTER_PLACE = "EnterPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_PLACE = "ExitPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_ZONE = "EnterZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_ZONE = "ExitZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_BEACON = "EnterBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_BEACON = "ExitBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_CUSTOM = "CustomTrigger";
    static final String MOCA_TRIGGER_TYPE_COMPOSITE = "CompositeTrigger";
    static final String MOCA_TRIGGER_TYPE_BEACON_PROXIMITY = "BeaconProximityTrigger";

    /**
     * This is the key that holds the type name in each trigger object.
     */
    static final String MOCA_TRIGGER_TYPE_KEY = "@type";

    public static Trigger triggerFromJson(JSONObject json, Resolver resolver) throws JSONException {
        // The assert runs only when assertions are enabled; otherwise a null json fails at the
        // next line with NullPointerException.
        assert(json!=null);
        // org.json's getString throws JSONException when the key is absent.
        String type = json.getString(MOCA_TRIGGER_TYPE_KEY);
        if (type == null) {
            throw(new JSONException("Expected trigger type"));
        }

        // Declared as BaseTrigger, so each branch must build a subclass of it.
        BaseTrigger trigger;

        // The names are distinct, so the order of checks does not matter; for example,
        // "enterzonetrigger" matches only the ENTER_ZONE branch.
        if (MOCA_TRIGGER_TYPE_ENTER_PLACE.equalsIgnoreCase(type)) {
            trigger = new EnterPlaceTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_PLACE.equalsIgnoreCase(type)) {
            trigger = new ExitPlaceTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_ENTER_ZONE.equalsIgnoreCase(type)) {
            trigger = new EnterZoneTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_ZONE.equalsIgnoreCase(type)) {
            trigger = new ExitZoneTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_ENTER_BEACON.equalsIgnoreCase(type)) {
            trigger = new EnterBeaconTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_BEACON.equalsIgnoreCase(type)) {
            trigger = new ExitBeaconTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_BEACON_PROXIMITY.equalsIgnoreCase(type)) {
            // The "BeaconProximityTrigger" type maps to EnterBeaconRangeTrigger, whose class name
            // differs from the type string.
            trigger = new EnterBeaconRangeTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_CUSTOM.equalsIgnoreCase(type)) {
            // Custom triggers are built from the JSON alone, without the resolver.
            trigger = new CustomTrigger(json);
        } else if (MOCA_TRIGGER_TYPE_COMPOSITE.equalsIgnoreCase(type)) {
            trigger = new CompositeTrigger(json, resolver);
        } else {
            // An unmatched type name is rejected rather than skipped, so one bad child also fails
            // any composite that contains it.
            throw(new JSONException("Unsupported trigger type " + type));
        }

        return trigger;
    }

}
