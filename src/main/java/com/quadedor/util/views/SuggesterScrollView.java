/*
 * A vertical scroll view whose opacity follows its scroll offset and which runs a caller-set
 * callback when a touch ends with the offset below half its height.
 * customSmoothScrollToWithDuration lets the caller animate the offset over a chosen time. Every
 * scroll step, animated or dragged, passes through onScrollChanged, which updates the alpha.
 */
package com.quadedor.util.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view of the city guide suggester: its content rises from below the screen and fades in as
 * it rises. Dragging it back down past half its height dismisses it (runs the runnable).
 */
public class SuggesterScrollView extends ScrollView {

    private Runnable runnable;

    public SuggesterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Interpolates linearly from the offset read at call time to (x, y). Each frame calls scrollTo
     * with an absolute position, so a drag during the animation is overwritten by the next frame.
     * Example: start y 0, target 800, fraction 0.25 gives scrollTo(startX, 200).
     */
    public void customSmoothScrollToWithDuration(final int x, final int y, int duration) {
        final int startX = getScrollX();
        final int startY = getScrollY();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                scrollTo(startX + (int) ((x - startX) * fraction), startY + (int) ((y - startY) * fraction));
            }
        });
        animator.start();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The height check skips the division before layout, while the height is still 0. Alpha is
        // the offset over the height, capped at 1: with a height of 1000, t 250 gives 0.25, and
        // any t from 1000 up gives full opacity.
        if (getHeight() > 0) {
            setAlpha(Math.min(1f, (float) t / getHeight()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scroll view handles the gesture first and its result is returned unchanged. The
        // offset is only checked when the finger lifts: with a height of 1000, lifting at scrollY
        // 499 runs the runnable and 500 does not.
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getScrollY() < getHeight() / 2
                && runnable != null) {
            runnable.run();
        }
        return handled;
    }
}
