package com.quadedor.fragment;

import android.view.View;

/**
 * Interface to implement in all fragments that have a navigation toolbar
 */
public interface QuadedorNavigationToolbar {
	/**
	 * NONE changes the title without animation. RIGHT and LEFT give the direction of the title
	 * change.
	 */
	public enum ANIMATION {RIGHT, LEFT, NONE};

	/**
	 * Set the toolbar title. It'll use no animation
	 * @param title
	 */
	void setToolbarTitle(String title);

	/**
	 * Set the toolbar title. Add an animation to change the text
	 * @param title
	 * @param animation
	 */
	void setToolbarTitle(String title, ANIMATION animation);

	/**
	 * Sets the right button of the navigationToolbar
	 * @param iconId
	 * @param listener 
	 */
	void setToolbarRightButton(Integer iconId, View.OnClickListener listener);

	/**
	 * Sets the left button of the toolbar
	 * @param iconId
	 * @param listener 
	 */
	void setToolbarLeftButton(Integer iconId, View.OnClickListener listener);

	/**
	 * Sets the default toolbar left button as back icon with default behaviour
	 */
	void setToolbarLeftBackButton();
	
	/**
	 * Sets the toolbar color
	 * @param colorId
	 */
	void setToolbarColor(Integer colorId);

	/**
	 * Sets the toolbar default color
	 */
	void setToolbarDefaultColor();
}
