/*
 * Combines child triggers into one trigger that fires only when all of them fire in the same
 * evaluation. The children come from a JSON "list" array or from addTrigger. JSON children are
 * built through TriggerFactory with the same resolver, which lets composites nest. setListener
 * passes the listener down to the BaseTrigger children, and evaluation requires the listener to be
 * set.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositeTrigger extends BaseTrigger {

    /**
     * Children are kept in insertion order, and evaluation stops at the first one that does not
     * fire.
     */
    private List<Trigger> _triggers = new LinkedList<Trigger>();

    protected CompositeTrigger() {
        super();
    }

    protected CompositeTrigger(JSONObject json, Resolver resolver) throws JSONException {
        super();

        JSONArray arr = json.getJSONArray("list");
        // An empty array is rejected because with no children the loop in evaluateWithTime would
        // leave the result true.
        if ((arr == null) || (arr.length() == 0)) {
            throw(new JSONException("Missing trigger array"));
        }

        for (int i=0; i<arr.length(); i++) {
            Trigger t = TriggerFactory.triggerFromJson(arr.getJSONObject(i), resolver);
            _triggers.add(t);
        }
    }

    @Override
    public void setListener(ProximityEventListener listener) {
        // Children added through addTrigger after this call do not receive the listener.
        super.setListener(listener);
        for (Trigger trigger : _triggers) {
            if (trigger instanceof BaseTrigger) {
                ((BaseTrigger) trigger).setListener(listener);
            }
        }
    }

    public void addTrigger(Trigger trigger) {
        _triggers.add(trigger);
    }

    @Override
    public String getCaption() {
        return "composite trigger";
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        // Fires only when a listener is set and every child trigger fires
        boolean result = false;
        if (_listener != null) {
            for (Trigger trigger : _triggers) {
                // This short-circuits, so later children are not evaluated; that matters for
                // children whose evaluation changes shared state, such as ExitBeaconTrigger
                // resetting its beacon.
                if (!trigger.evaluateWithTime(currentTime)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }
}
