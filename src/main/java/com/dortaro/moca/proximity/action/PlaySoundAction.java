/*
 * Plays a sound named by the locale-resolved content: after BaseAction.fire approves, the
 * content's string form goes to didFiredPlaySound.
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
 * Play sound action.
 */
public class PlaySoundAction extends ContentAction {

	protected PlaySoundAction(Experience experience, final Map<String, String> content) {
		super(experience, content);
	}
	
	public PlaySoundAction(JSONObject json) throws JSONException {
		super(json);
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			String sound = getSound();
			if (sound != null) {
				listener.didFiredPlaySound(situation, this, sound);
			} else {
				Log.w("Action", "Fired play sound with empty sound");
			}
			// Missing content only logs a warning; the method still returns true because the
			// handler already approved the action and was notified.
			return true;
		}
		return false;
	}
	
	private String getSound() {
		Object content = getContent();
		// Unlike getUrl, no URL parsing is done here.
		return content != null ? content.toString() : null;
	}


	@Override
	public String getCaption() {
		return "play sound";
	}
	


}
