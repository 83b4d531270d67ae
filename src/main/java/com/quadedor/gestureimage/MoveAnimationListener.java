package com.quadedor.gestureimage;

/**
 * Allows to respond to move animations
 */
public interface MoveAnimationListener {
	
	/** Indicates the image have moved.
	 * @param posX Current X position of 
	 * 	the image
	 * @param posY Current Y position of
	 * 	the image
	 */
	void onMove(float posX, float posY);
	
}
