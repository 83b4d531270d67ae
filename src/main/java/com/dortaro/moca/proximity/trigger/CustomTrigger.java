/*
 * Trigger whose outcome is decided outside the SDK: it keeps the "customAttribute" string from its
 * JSON and passes it to the event listener on each evaluation.
 */
package com.dortaro.moca.proximity.trigger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's event listener, through ProximityManager, whether its custom attribute holds.
 */
public class CustomTrigger extends BaseTrigger {

    private final String _customAttribute;

    protected CustomTrigger(JSONObject json) throws JSONException {
        super();
        // An absent key throws JSONException, which rejects the trigger.
        _customAttribute = json.getString("customAttribute");
    }

    @Override
    public String getCaption() {
        return "custom trigger";
    }

    @Override
    public boolean evaluateWithTime(Date currentTime) {
        // Without a listener the trigger is false.
        return _listener != null && _listener.handleCustomTrigger(_customAttribute);
    }
}
