package com.quadedor.gestureimage;

/**
 * Basic interface for gesture view
 * animation classes.
 * 
 * Classes that implement this interface take a
 * GestureImageView and the running time and
 * return whether the animation is still active.
 */
public interface Animation {
	/**
	 * Returns true while the animation should keep running.
	 */
	boolean update(GestureImageView view, long time);
}
