/*
 * Shows an image whose URL is the locale-resolved content; after BaseAction.fire approves,
 * getUrl's string goes to didFiredShowImage.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show image action.
 */
public class ShowImageAction extends ContentAction {


	protected ShowImageAction(Experience experience, final Map<String, String> content) {
		super(experience, content);
	}
	
	public ShowImageAction(JSONObject json) throws JSONException {
		super(json);
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			String urlString = getUrl();
			// Null here means neither the locale entry nor "default" exists; malformed URLs pass
			// through as raw text.
			if (urlString != null) {
				listener.didFiredShowImage(situation, this, urlString);
			} else {
				Log.w("Action", "Fired show image with empty URL");
			}
			// The warning case still returns true, as approval and actionDidFired already
			// happened.
			return true;
		}
		return false;
		
	}
	


	@Override
	public String getCaption() {
		return "show image";
	}
	


}
