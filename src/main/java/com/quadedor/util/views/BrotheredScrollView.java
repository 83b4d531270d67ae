package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * One of two scroll views (the columns of a tablet page) that scroll together: scrolling one
 * scrolls its brother to the same position.
 */
public class BrotheredScrollView extends ScrollView {

    private BrotheredScrollView brotherScrollView;
    private boolean followingBrother;

    public BrotheredScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBrotherScrollView(BrotheredScrollView brotherScrollView) {
        this.brotherScrollView = brotherScrollView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without the flag, the brother's scrollTo would call back into this view and the two
        // would bounce scrolls between each other. Both views must be given each other for
        // scrolling to work both ways.
        if (brotherScrollView != null && !followingBrother) {
            brotherScrollView.followingBrother = true;
            brotherScrollView.scrollTo(l, t);
            brotherScrollView.followingBrother = false;
        }
    }
}
