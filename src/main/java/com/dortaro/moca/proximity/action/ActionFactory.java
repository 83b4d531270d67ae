/*
 * Builds an Action from its JSON by reading the type name and handing the whole object to the
 * matching class's constructor, which reads the remaining fields.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionFactory implements ActionConstants {

	/**
	 * Type names are matched case-insensitively; a missing or unknown type raises JSONException.
	 */
	public static Action actionFromJson(JSONObject json) throws JSONException {
		// getString throws JSONException when the key is absent, so a missing type fails before
		// any comparison.
		String type = json.getString(MOCA_ACTION_TYPE_KEY);

		Action action;
		// Calling equalsIgnoreCase on the constant avoids null checks on the input; for example,
		// "showcardaction" still selects ShowCardAction.
		if (MOCA_ACTION_TYPE_SHOW_CARD.equalsIgnoreCase(type)) {
			action = new ShowCardAction(json);
		} else if (MOCA_ACTION_TYPE_OPEN_URL.equalsIgnoreCase(type)) {
			action = new OpenUrlAction(json);
		} else if (MOCA_ACTION_TYPE_SHOW_IMAGE.equalsIgnoreCase(type)) {
			action = new ShowImageAction(json);
		} else if (MOCA_ACTION_TYPE_SHOW_HTML.equalsIgnoreCase(type)) {
			action = new ShowHtmlAction(json);
		} else if (MOCA_ACTION_TYPE_PLAY_VIDEO.equalsIgnoreCase(type)) {
			action = new PlayVideoAction(json);
		} else if (MOCA_ACTION_TYPE_PLAY_SOUND.equalsIgnoreCase(type)) {
			action = new PlaySoundAction(json);
		} else if (MOCA_ACTION_TYPE_LOCAL_NOTIFICATION.equalsIgnoreCase(type)) {
			action = new LocalPushNotificationAction(json);
		} else if (MOCA_ACTION_TYPE_CUSTOM.equalsIgnoreCase(type)) {
			action = new CustomAction(json);
		} else if (MOCA_ACTION_TYPE_TAG.equalsIgnoreCase(type)) {
			action = new TagAction(json);
		} else {
			// Any other name, such as a misspelt one, aborts parsing of this action.
			throw(new JSONException("Unsupported action type " + type));
		}
		return action;
	}
}
