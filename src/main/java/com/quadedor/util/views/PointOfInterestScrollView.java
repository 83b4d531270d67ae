package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.quadedor.MainActivity;

/**
 * Scroll view of a point's (or event's) page inside the points viewer. While it scrolls it moves
 * the viewer's touch offset (the bottom of the photo gallery on top of the page) along with the
 * content. setScrolling(false) stops a running fling and the offset updates until the next touch,
 * for when the page is left.
 */
public class PointOfInterestScrollView extends ScrollView {

    private boolean scrolling = true;

    public PointOfInterestScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        if (!scrolling) {
            // A zero-velocity fling stops the running one.
            fling(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Set here as well as on intercept, because a down taken by a child reaches only the
            // intercept.
            scrolling = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scrolling = true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrolling && getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getContext();
            if (activity.navigationFragment != null) {
                // Scrolling the content up by 30 (t rises 30) moves the offset up by 30 as well.
                activity.navigationFragment.addPointsOfInterestViewerTouchOffset(oldt - t);
            }
        }
    }
}
