package com.quadedor.util.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of point (or event) pages. Touches that start above the touch offset (on the page's photo
 * gallery, which pages by itself) are left to the page; the pager only swipes on touches below it.
 */
public class PointsOfInterestViewPager extends ViewPager {

    private float touchOffset;
    private boolean touchOnPage;

    public PointsOfInterestViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchOffset(float touchOffset) {
        this.touchOffset = touchOffset;
    }

    public void addTouchOffset(float touchOffset) {
        // Shifts the offset by a delta, following the page as it scrolls.
        this.touchOffset += touchOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided on the down for the whole gesture. y is in the pager's own coordinates.
            touchOnPage = event.getY() < touchOffset;
        }
        // While the touch is on the page the pager never intercepts, so the gallery receives the
        // swipe.
        return !touchOnPage && super.onInterceptTouchEvent(event);
    }
}
