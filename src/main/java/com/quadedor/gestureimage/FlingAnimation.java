package com.quadedor.gestureimage;

/**
 * Animation class that moves the image view
 * with a velocity in pixels per second that
 * decays by a factor on each update.
 */
public class FlingAnimation implements Animation {

	/**
	 * Velocities are in pixels per second; time in update is in milliseconds.
	 */
	private float velocityX;
	private float velocityY;
	private float factor;
	private float threshold;
	private FlingAnimationListener listener;

	public FlingAnimation() {
		factor = .95f;
		threshold = 10.0f;
	}

	@Override
	public boolean update(GestureImageView view, long time) {
		// Distance for this step is velocity times elapsed seconds, for example 500 px/s over 16
		// ms moves 8 px.
		float diffX = velocityX * (time/1000.0f);
		float diffY = velocityY * (time/1000.0f);
		
		velocityX *= factor;
		velocityY *= factor;
		
		// Check velocity
		boolean endX = Math.abs(velocityX) > threshold;
		boolean endY = Math.abs(velocityY) > threshold;
		// Continues while either axis is above the threshold, so a fling along one axis is not
		// cut short when the other axis is slow. With factor 0.95, 1000 px/s falls under 10 px/s after
		// about 90 updates.
		boolean animating = endX || endY;
		
		if(listener != null) {
			listener.onMove(diffX, diffY);
			// Listener still gets the final move before onComplete.
			if(!animating) listener.onComplete();
		}
		
		return animating;
	}

	/* Setters */
	
	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
	
}
