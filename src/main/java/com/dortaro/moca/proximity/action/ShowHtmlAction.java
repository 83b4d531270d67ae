/*
 * Hands the locale-resolved content to didFiredShowHtml as HTML text once BaseAction.fire approves
 * the action.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowHtmlAction extends ContentAction {

	protected ShowHtmlAction(Experience experience, final Map<String, String> content) {
		super(experience, content);
	}
	
	public ShowHtmlAction(JSONObject json) throws JSONException {
		super(json);
	}
	
	
	@Override
	public String getCaption() {
		return "show html";
	}

	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			// The content is passed as text, not through getUrl, so no URL parsing is applied.
			Object content = getContent();
			if (content != null) {
				listener.didFiredShowHtml(situation, this, content.toString());
			} else {
				Log.w("Action", "Fired show html with empty content");
			}
			// Returns true even when content is missing, because the handler already approved the
			// action.
			return true;
		}
		
		return false;
		
	}


}
