package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.trigger.TriggerSource;

import java.util.Date;

/**
 * Condition of an experience, evaluated on each campaign run.
 */
public interface Trigger {

	boolean evaluateWithTime(Date currentTime);

	/**
	 * May return null, as BaseTrigger does, when no beacon, zone or place is watched.
	 */
	TriggerSource getSource();

	String getCaption();
}
