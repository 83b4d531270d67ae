package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scroll view of a category's list: it loads further pages like {@link ProgressiveScrollView}, and
 * moves its following view (the map behind the list) up at half the speed of its own scrolling.
 */
public class CategoryScrollView extends ProgressiveScrollView {

    private View followingView;

    public CategoryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFollowingView(View followingView) {
        this.followingView = followingView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call is kept so page loading still runs.
        super.onScrollChanged(l, t, oldl, oldt);
        if (followingView != null) {
            // A scroll of 400 moves the following view up by 200.
            followingView.setTranslationY(-t / 2f);
        }
    }
}
