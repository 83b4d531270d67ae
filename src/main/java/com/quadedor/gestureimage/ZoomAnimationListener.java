package com.quadedor.gestureimage;

/**
 * Allows to respond to zoom animations
 */
public interface ZoomAnimationListener {
	
	/** Indicates the image has been zoomed.
	 * @param nextZoom New zoom to applies
	 * @param focusX X position of focus, the
	 * 	image will only be zoomed around 
	 * 	this point
	 * @param focusY Y position of focus
	 */
	void onZoom(float nextZoom, float focusX, float focusY);
	
	/** Indicates the zoom animation have
	 * completed.
	 */
	void onComplete();
	
}
