package com.quadedor.util.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroll view of {@link TapCitiesNavigationDrawer}: its content is the main view
 * plus empty padding, so scrolling over the padding uncovers the menu beneath. It scrolls to either
 * end with an animation, snaps to the nearer end when a drag ends, and darkens the main view's scrim
 * as the menu opens. It takes drags only while the menu shows, so that the main view's pagers and
 * rows get theirs.
 */
public class NavigationDrawerScrollView extends HorizontalScrollView {

    private static final int SCROLL_DURATION = 300;
    private static final float MAX_SCRIM_ALPHA = 0.5f;

    private ValueAnimator animator;
    /** Set when a gesture starts: the drawer takes drags only while it is open. */
    private boolean takesDrags;

    public NavigationDrawerScrollView(Context context) {
        super(context);
    }

    public void scrollLeft() {
        scrollLeft(SCROLL_DURATION);
    }

    public void scrollLeft(int duration) {
        animateScrollTo(0, duration);
    }

    public void scrollRight() {
        scrollRight(SCROLL_DURATION);
    }

    public void scrollRight(int duration) {
        animateScrollTo(maxScrollX(), duration);
    }

    public void customSmoothScrollByWithDuration(int dx, int duration) {
        animateScrollTo(getScrollX() + dx, duration);
    }

    private void animateScrollTo(int x, int duration) {
        if (animator != null) {
            // Cancelled so two animations never compete over the scroll position.
            animator.cancel();
        }
        // The target is clamped to [0, maxScrollX], so a large dx stops at the end.
        animator = ValueAnimator.ofInt(getScrollX(), Math.max(0, Math.min(maxScrollX(), x)));
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }

    int maxScrollX() {
        View content = getChildAt(0);
        // Content width minus own width. It is 0 with no child or before layout.
        return content == null ? 0 : Math.max(0, content.getWidth() - getWidth());
    }

    /** The padding (and so the menu) is on the right of the main view when the drawer opens from the left. */
    private boolean opensToTheRight() {
        View content = getChildAt(0);
        // No child counts as opening to the right.
        return content == null || content.getPaddingRight() > 0;
    }

    /** Whether any of the menu shows: the main view is scrolled off its closed end. */
    private boolean isOpen() {
        // Opening to the right, the drawer is closed at scroll 0. Opening to the left, it is
        // closed at maxScrollX.
        return opensToTheRight() ? getScrollX() > 0 : getScrollX() < maxScrollX();
    }

    /** A gesture that starts with the drawer closed is left to the main view (its pagers and rows). */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, on the down, and kept until the next down.
            takesDrags = isOpen();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return takesDrags && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!takesDrags) {
            // Refusing the down when closed lets the touch go to the main view underneath.
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && animator != null) {
            // The finger takes over from a running snap.
            animator.cancel();
        }
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Replaces any fling the super call started on release, so only the snap below sets
            // the final position.
            fling(0);
            // With maxScrollX 600, a release at 301 snaps to the right end and a release at 300
            // snaps to the left.
            if (getScrollX() > maxScrollX() / 2) {
                scrollRight();
            } else {
                scrollLeft();
            }
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = maxScrollX();
        // A zero range, for example before layout, is skipped so the fraction never divides by
        // zero.
        if (range > 0 && getParent() instanceof TapCitiesNavigationDrawer) {
            // With range 600 and scroll 150, the fraction is 0.25 (alpha 0.125) when opening to
            // the right, or 0.75 (alpha 0.375) the other way.
            float opened = opensToTheRight() ? (float) l / range : 1f - (float) l / range;
            ((TapCitiesNavigationDrawer) getParent()).setScrimViewAlpha(MAX_SCRIM_ALPHA * opened);
        }
    }
}
