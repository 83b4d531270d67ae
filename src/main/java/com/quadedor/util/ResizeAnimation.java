package com.quadedor.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that changes the width and height of a view's layout params from the given start size
 * to the given end size; the view keeps the end size when the animation ends.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final float fromWidth;
    private final float fromHeight;
    private final float toWidth;
    private final float toHeight;

    public ResizeAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.fromHeight = fromHeight;
        this.toWidth = toWidth;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view with no layout params yet, for example before it is attached, is left as it is.
        if (layoutParams != null) {
            // Linear in the interpolated time. From 100 to 300 at 0.25 gives 150, and the cast
            // truncates toward zero.
            layoutParams.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
            layoutParams.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework the view's size changes, so layout around it is redone each frame.
        return true;
    }
}
