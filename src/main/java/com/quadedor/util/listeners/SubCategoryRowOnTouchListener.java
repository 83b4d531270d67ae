package com.quadedor.util.listeners;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe-to-reveal for list rows: dragging a row's content to the left slides it over at most
 * slideWidth pixels and uncovers the row's buttons behind it. On release the row stays open when it
 * was dragged past half of slideWidth and closes otherwise. One row is open at a time; touching
 * another row closes the open one. A touch that doesn't move past the touch slop is left to the
 * row's click listener.
 */
public class SubCategoryRowOnTouchListener implements View.OnTouchListener {

    private static final int ANIMATION_DURATION = 200;

    private final int slideWidth;
    private View expandedRow;
    private float downX;
    private float downTranslation;
    private boolean swiping;

    public SubCategoryRowOnTouchListener(int slideWidth) {
        this.slideWidth = slideWidth;
    }

    /**
     * Opens or closes the open row; with no open row, closing does nothing.
     */
    public void setExpanded(boolean expanded) {
        if (expandedRow != null) {
            // Open means translated left by the full slideWidth; closed means translation 0.
            ObjectAnimator.ofFloat(expandedRow, "translationX", expanded ? -slideWidth : 0)
                    .setDuration(ANIMATION_DURATION).start();
            if (!expanded) {
                expandedRow = null;
            }
        }
    }

    @Override
    public boolean onTouch(View row, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps at most one row open: the open row closes as soon as a different row is
                // touched.
                if (expandedRow != null && expandedRow != row) {
                    setExpanded(false);
                }
                // Raw screen coordinates are used because the row moves under the finger, and its
                // local coordinates would shift with the translation.
                downX = event.getRawX();
                // The drag continues from the current translation, so an open row can be dragged
                // back shut.
                downTranslation = row.getTranslationX();
                swiping = false;
                // The down is not consumed, so the row still sees it and can report a click.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                if (!swiping && Math.abs(dx) > ViewConfiguration.get(row.getContext()).getScaledTouchSlop()) {
                    swiping = true;
                    // Stops the list from taking the gesture for vertical scrolling once the swipe
                    // has started.
                    row.getParent().requestDisallowInterceptTouchEvent(true);
                    // the row's pressed state and pending click are cancelled
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    row.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Clamped to [-slideWidth, 0]. With slideWidth 200, starting at -200 with dx
                    // +50 gives -150, and dx -80 stays at -200.
                    row.setTranslationX(Math.max(-slideWidth, Math.min(0, downTranslation + dx)));
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // Set before setExpanded, which does nothing without a row. Closing clears it
                // again.
                expandedRow = row;
                // With slideWidth 200, the row stays open only if its translation is below -100.
                setExpanded(row.getTranslationX() < -slideWidth / 2f);
                return true;
            default:
                return swiping;
        }
    }
}
