package com.quadedor.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.quadedor.MainActivity;
import com.quadedor.TabletSearchFragment;

/**
 * Root of the tablet search screen: a touch anywhere on the shown results hides the keyboard of the
 * search bar, so the results can be browsed.
 */
public class SearchRelativeLayout extends RelativeLayout {

    private MainActivity mainActivity;
    private TabletSearchFragment searchFragment;

    public SearchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setSearchFragment(TabletSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once per gesture, only when both setters have been called and the results are showing.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mainActivity != null
                && searchFragment != null && searchFragment.isVisible()) {
            mainActivity.hideKeyboard(this);
        }
        // The keyboard is hidden on the side. The touch still goes on to the results because
        // interception is left to super.
        return super.onInterceptTouchEvent(event);
    }
}
