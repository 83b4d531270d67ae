package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Date;

/**
 * Base action class.
 * Subclasses can override {@link #fire(Situation, ActionHandler)} to customize
 * how moca will handle a fire request.
 */
public abstract class BaseAction implements Action, ActionConstants {
	/**
	 * Null until an experience is given, when built by the no-argument constructor.
	 */
	private Experience _experience;
	
	/**
	 * Constructor
	 * @param exp Attached experience
	 */
	protected BaseAction(Experience exp) {
		if (exp == null) {
			throw new IllegalArgumentException("Experience cannot be null");
		}
		_experience = exp;
	}
	
	/**
	 * Leaves the experience unset; the id and campaign getters then return null until
	 * assignExperience is called.
	 */
	protected BaseAction() {
	}

	@Override
	public String getActionId() {
		return _experience != null ? _experience.getId() : null;
	}

	@Override
	public Experience getExperience() {
		return _experience;
	}
	
	/**
	 * Returns background alert.
	 * default implementation returns null.
	 * @return background alert.
	 */
	@Override
	public String getBackgroundAlert() {
		return null;
	}
	
	@Override
	public String getCampaignId() {
		return _experience != null ? _experience.getCampaignId() : null;
	}

	/**
	 * Asks the listener whether the action may fire and, if so, notifies it
	 * through {@link ActionHandler#actionDidFired}.
	 * @param listener Listener action fires events.
	 * @return true if a listener was given and allowed the action to fire, false otherwise.
	 */
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (listener != null) {
			// The listener decides whether the action fires; getContent is called once for the
			// check and again for the notification.
			boolean canFire = listener.checkActionFire(situation, this, getContent(), new Date());
			if (canFire) {
				listener.actionDidFired(situation, this, getContent());
			}
			return canFire;
		}
		
		// With no listener the action never fires.
		return false;
	}

	@Override
	public void assignExperience(Experience experience) {
		// Accepts null and replaces any earlier experience.
		_experience = experience;
		
	}

}
