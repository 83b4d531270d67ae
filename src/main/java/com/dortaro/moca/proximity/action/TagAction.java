/*
 * Adds a user tag: the tag name and value come from "tagName" and "actionValue", and after
 * BaseAction.fire approves they go to didFiredAddTag.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action to add device user tags.
 */
public class TagAction extends BaseAction {
	
	private String _tag;
	private String _value;
	
	protected TagAction(Experience experience, Map<String, String> content) {
		super(experience);
		_tag = content.get("tagName");
		if (_tag == null) {
			throw new IllegalArgumentException("tag name is empty");
		}
		// The value may be null; only the tag name is required.
		_value = content.get("actionValue");
	}
	
	public TagAction(JSONObject json) throws JSONException {
		_tag = json.getString("tagName");
		if (_tag == null) {
			throw new JSONException("missing tag name");
		}
		
		_value = json.getString("actionValue");
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			listener.didFiredAddTag(situation, this, _tag, _value);
			return true;
		}
		return false;
		
	}

	@Override
	public String getCaption() {
		return "add tag";
	}

	@Override
	public Object getContent() {
		// This text is what checkActionFire and actionDidFired receive as content; a null value
		// prints as "null", e.g. "tag vip, value null".
		return String.format("tag %s, value %s", _tag, _value);
	}
	


}
