package com.quadedor.fragment;

/**
 * Define the behavior for the action to get back to the parent activity
 * 
 *
 */
public interface BackableFragment {
	
	/**
	 * Handle the 'back' action
	 * @return whether the fragment handled the back action
	 */
	public boolean onBackPressed();

}
