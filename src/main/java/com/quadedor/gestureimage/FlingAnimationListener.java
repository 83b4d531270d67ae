package com.quadedor.gestureimage;

/**
 * Allows to respond to fling animations
 */
public interface FlingAnimationListener {
	
	/** Indicates the image have moved.
	 * @param diffX Difference in pixels between
	 * 	current and last X position
	 * @param diffY Difference in pixels between
	 * 	current and last Y position
	 */
	void onMove(float diffX, float diffY);
	
	/** Indicate the movement animation have 
	 * finished.
	 */
	void onComplete();
	
}
