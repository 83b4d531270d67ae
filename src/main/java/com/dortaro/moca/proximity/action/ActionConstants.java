/*
 * Constant names for action JSON: the key that carries an action's type, and the nine type names
 * that ActionFactory compares against it, ignoring case.
 */
package com.dortaro.moca.proximity.action;

/**
 * Action type names, read from the "@type" key of an action's JSON.
 */
public interface ActionConstants {

	/**
	 * The string value under this key picks the action class.
	 */
	String MOCA_ACTION_TYPE_KEY = "@type";

	String MOCA_ACTION_TYPE_SHOW_CARD = "ShowCardAction";
	String MOCA_ACTION_TYPE_OPEN_URL = "OpenUrlAction";
	String MOCA_ACTION_TYPE_SHOW_IMAGE = "ShowImageAction";
	String MOCA_ACTION_TYPE_SHOW_HTML = "ShowHtmlAction";
	String MOCA_ACTION_TYPE_PLAY_VIDEO = "PlayVideoAction";
	String MOCA_ACTION_TYPE_PLAY_SOUND = "PlaySoundAction";
	String MOCA_ACTION_TYPE_LOCAL_NOTIFICATION = "LocalPushNotificationAction";
	String MOCA_ACTION_TYPE_CUSTOM = "CustomAction";
	String MOCA_ACTION_TYPE_TAG = "TagAction";
}
