/*
 * Opens the locale-resolved content as a URL: after BaseAction.fire approves, getUrl's string is
 * passed to didFiredOpenUrl.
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
 * Open URL action.
 */
public class OpenUrlAction extends ContentAction {
	
	protected OpenUrlAction(Experience experience, final Map<String, String> content) {
		super(experience, content);
	}
	
	public OpenUrlAction(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public String getCaption() {
		return "open url";
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			// getUrl returns the raw text when it does not parse as a URL, so the handler may
			// receive a non-URL string; null means there is no content.
			String urlString = getUrl();
			if (urlString != null) {
				listener.didFiredOpenUrl(situation, this, urlString);
			} else {
				Log.w("Action", "Fired open url action with empty URL");
			}
			return true;
		}
		return false;
		
	}


}
