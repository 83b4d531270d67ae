package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view of the home menu rows, without scroll bar or over-scroll glow.
 */
public class MainMenuScrollView extends ScrollView {

    public MainMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so these override any scroll bar or over-scroll attributes in the
        // layout.
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
