package com.quadedor.gestureimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its image in the view and lets the user zoom it with a pinch (between the
 * minimum and maximum scale, as multiples of the fitting scale), move it with a drag and fling it.
 * In strict mode a zoomed image can't be moved past its edges; otherwise it can be moved until
 * its centre reaches the view's edge.
 */
public class GestureImageView extends ImageView {

	/**
	 * Both limits are multiples of fitScale, so 0.75 lets the image shrink to three quarters of
	 * its fitting size. A new value takes effect from the next pinch.
	 */
	private float minScale = 0.75f;
	private float maxScale = 5f;
	private boolean strict;

	private float fitScale = 1f;
	private float scale = 1f;
	private float centerX;
	private float centerY;
	private Animation animation;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new scale is clamped to the limits, e.g. with fitScale 0.5 it stays between
				// 0.375 and 2.5.
				float newScale = Math.max(minScale * fitScale, Math.min(maxScale * fitScale, scale * detector.getScaleFactor()));
				// Zooms around the focus point: the point under the fingers stays in place
				float factor = newScale / scale;
				// For example, with the focus at 100, the centre at 300 and a factor of 2, the
				// centre moves to 500.
				centerX = detector.getFocusX() + (centerX - detector.getFocusX()) * factor;
				centerY = detector.getFocusY() + (centerY - detector.getFocusY()) * factor;
				scale = newScale;
				applyPosition();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				moveBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				FlingAnimation flingAnimation = new FlingAnimation();
				flingAnimation.setVelocityX(velocityX);
				flingAnimation.setVelocityY(velocityY);
				flingAnimation.setListener(new FlingAnimationListener() {
					@Override
					public void onMove(float diffX, float diffY) {
						moveBy(diffX, diffY);
					}

					@Override
					public void onComplete() {
					}
				});
				play(flingAnimation);
				return true;
			}
		});
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch replaces the animation, so a running fling sees the change on its next frame
		// and stops.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			animation = null;
		}
		scaleDetector.onTouchEvent(event);
		// While a pinch is in progress the gesture detector gets no events, so the fingers'
		// movement doesn't also drag the image.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** Fits the whole image in the view, centred. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		// The smaller ratio fits both sides. For example, a 1080x1920 view and a 2000x1000 image
		// give min(0.54, 1.92) = 0.54.
		fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		scale = fitScale;
		centerX = getWidth() / 2f;
		centerY = getHeight() / 2f;
		applyPosition();
	}

	private void moveBy(float dx, float dy) {
		centerX += dx;
		centerY += dy;
		applyPosition();
	}

	private void applyPosition() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		float halfWidth = drawable.getIntrinsicWidth() * scale / 2;
		float halfHeight = drawable.getIntrinsicHeight() * scale / 2;
		// The clamped centre is written back, so the next drag starts from the limited position.
		centerX = limit(centerX, halfWidth, getWidth());
		centerY = limit(centerY, halfHeight, getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The matrix scales about the origin first and then shifts, so the scaled image's centre
		// lands on (centerX, centerY).
		matrix.postTranslate(centerX - halfWidth, centerY - halfHeight);
		setImageMatrix(matrix);
	}

	/** Where the image's centre may be on one axis of the view. */
	private float limit(float center, float half, int size) {
		if (!strict) {
			return Math.max(0, Math.min(size, center));
		}
		// In strict mode an image no larger than the view on this axis always stays centred on it.
		if (half * 2 <= size) {
			return size / 2f;
		}
		// For example, a size of 1000 and a half of 700 keep the centre between 300 and 700, so
		// the view never shows past an edge.
		return Math.max(size - half, Math.min(half, center));
	}

	/** Runs an animation frame by frame until it ends or a touch stops it. */
	private void play(final Animation newAnimation) {
		animation = newAnimation;
		postOnAnimation(new Runnable() {
			private long last = SystemClock.uptimeMillis();

			@Override
			public void run() {
				// A newer play() or a touch has replaced this animation, so returning without
				// reposting ends this loop.
				if (animation != newAnimation) {
					return;
				}
				long now = SystemClock.uptimeMillis();
				// update gets the milliseconds since the previous frame and returns true to ask
				// for another frame.
				if (animation.update(GestureImageView.this, now - last)) {
					last = now;
					postOnAnimation(this);
				} else {
					animation = null;
				}
			}
		});
	}
}
