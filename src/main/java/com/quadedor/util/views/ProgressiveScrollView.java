package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that loads its content a page at a time: when a scroll reaches the bottom of the
 * content it runs the bottom reached action (the caller loads the next page).
 */
public class ProgressiveScrollView extends ScrollView {

    private Runnable bottomReachedAction;

    public ProgressiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBottomReachedAction(Runnable bottomReachedAction) {
        this.bottomReachedAction = bottomReachedAction;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View content = getChildAt(0);
        // Only a downward scroll counts. With content bottom 2000 and height 800, the action runs
        // once t reaches 1200, and it can run again on each further step before the content grows.
        if (bottomReachedAction != null && content != null && t > oldt
                && t + getHeight() >= content.getBottom()) {
            bottomReachedAction.run();
        }
    }
}
