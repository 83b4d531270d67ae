package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.quadedor.MainActivity;

/**
 * Horizontal strip of cells (tablet subcategory and point selectors) that can centre one of its
 * cells. Touching the strip hides the keyboard of the main activity.
 */
public class SelectorHorizontalScrollView extends HorizontalScrollView {

    private MainActivity mainActivity;

    public SelectorHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Scrolls so that the cell at index (a child of the strip's layout) is in the middle.
     */
    public void centerChild(int index) {
        View content = getChildAt(0);
        if (content instanceof ViewGroup) {
            View cell = ((ViewGroup) content).getChildAt(index);
            // An index outside the strip gives no cell and is ignored.
            if (cell != null) {
                // With cell left 900, cell width 200 and strip width 800, the target is 600. The
                // scroll view keeps the target within its range, so cells near the ends are not
                // fully centred.
                smoothScrollTo(cell.getLeft() + cell.getWidth() / 2 - getWidth() / 2, 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mainActivity != null) {
            mainActivity.hideKeyboard(this);
        }
        // Interception is left to super, so the strip still scrolls after hiding the keyboard.
        return super.onInterceptTouchEvent(event);
    }
}
