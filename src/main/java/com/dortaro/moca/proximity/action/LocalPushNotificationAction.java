/*
 * Turns the locale-resolved content into a local notification: once BaseAction.fire approves, the
 * alert text goes to didFiredShowLocalNotification.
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
 * Local push notification action.
 */
public class LocalPushNotificationAction extends ContentAction {

	protected LocalPushNotificationAction(Experience experience, Map<String, String> content) {
		super(experience, content);
	}
	
	public LocalPushNotificationAction(JSONObject json) throws JSONException {
		super(json);
	}
	
	public String getAlert() {
		Object c = getContent();
		// Null only when neither a locale entry nor a "default" content entry exists.
		return c != null ? c.toString() : null;
	}

	@Override
	public String getCaption() {
		return "send local notification";
	}
	
	@Override
	public boolean fire(Situation situation, ActionHandler listener) {
		if (super.fire(situation, listener)) {
			String alert = getAlert();
			if (alert != null) {
				listener.didFiredShowLocalNotification(situation, this, alert);
			} else {
				// The action still counts as fired and returns true, since the handler already
				// approved it and received actionDidFired; only the notification call is skipped.
				Log.w("Action", "Fired local push notification with empty alert");
			}
			return true;
		}
		return false;
		
	}

}
