/*
 * Carries a single custom argument, read from the "customArgument" entry of a map or JSON object.
 * Once BaseAction.fire approves the action, it hands that argument to the handler's
 * didFiredCustomAction.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action to generate callback execution in the host application.
 */

public class CustomAction extends BaseAction  {
	
	
	private final String _customAttribute;
	
	
	protected CustomAction(Experience exp, Map<String, String> content) {
		super(exp);
		_customAttribute = content.get("customArgument");
	}
	
	public CustomAction(JSONObject json) throws JSONException {
		// No experience is attached here, so getActionId stays null until assignExperience is
		// called.
		_customAttribute = json.getString("customArgument");
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			// Reached only when super.fire returned true, which requires a non-null listener.
			listener.didFiredCustomAction(situation, this, _customAttribute);
			return true;
		}
		return false;
		
	}

	@Override
	public String getCaption() {
		return "custom action";
	}
	
	@Override
	public Object getContent() {
		return _customAttribute;
	}
	



}
