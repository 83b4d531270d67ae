package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.proximity.Trigger;

/**
 * Base of all triggers. The listener is handed on by ProximityData.setListener.
 */
public abstract class BaseTrigger implements Trigger {

    /**
     * Null until setListener is called; subclasses must allow for that.
     */
    protected ProximityEventListener _listener;

    protected BaseTrigger() {
    }

    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    /**
     * Triggers not bound to a beacon, zone or place have no source.
     */
    @Override
    public TriggerSource getSource() {
        return null;
    }
}
