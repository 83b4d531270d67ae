/*
 * An action tied to an experience, fired for a situation through an ActionHandler.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAAction;

public interface Action extends MOCAAction {

	String getActionId();

	Experience getExperience();

	void assignExperience(Experience experience);

	boolean fire(Situation situation, ActionHandler actionHandler);
	
}
