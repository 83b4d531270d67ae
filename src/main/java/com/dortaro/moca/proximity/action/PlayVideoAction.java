/*
 * Plays a video, using the locale-resolved content as a URL: once BaseAction.fire approves,
 * getUrl's result is passed to didFiredPlayVideo.
 */
package com.dortaro.moca.proximity.action;

import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoAction extends ContentAction {

	protected PlayVideoAction(Experience experience, Map<String, String> content) {
		super(experience, content);
	}
	
	public PlayVideoAction(JSONObject json) throws JSONException {
		super(json);
	}
	
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			// A malformed URL still arrives here as its raw text.
			String urlString = getUrl();
			if (urlString != null) {
				listener.didFiredPlayVideo(situation, this, urlString);
			} else {
				Log.w("Action", "Fired play video from url action with empty URL");
			}
			// Returns true even with no URL, since approval and actionDidFired already happened in
			// super.fire.
			return true;
		}
		return false;
		
	}
	
	

	@Override
	public String getCaption() {
		return "play video";
	}
	


}
