package com.solvalio.android;

import org.json.JSONObject;

/**
 * Interface to implement to handle user's information callbacks
 *
 */
public interface eMMaUserInfoInterface {
	public void OnGetUserInfo(JSONObject userInfo);
	/**
	 * Receives the user id as an int.
	 */
	public void OnGetUserID(int bagoID);
}
