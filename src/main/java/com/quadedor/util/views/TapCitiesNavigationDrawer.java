/*
 * Shows a menu view beneath a sideways-scrolling container that holds the main content, so
 * scrolling the content aside uncovers the menu behind it. setMainView builds that container: a
 * LinearLayout padded on one side by screen width minus margin, holding a screen-wide
 * RelativeLayout with the main view and a full-size scrim ImageView over it. setMenuView inserts
 * the menu at index 0 so it sits below the container. The gravity stored by setMainView picks
 * which scroll direction opens or closes the drawer in every later method. setMainView must run
 * before the scroll, scrim and menu-size methods, and setMenuView before any method that reads
 * menuView. showFullMenu and showFullMenuInstant widen the padding and menu over the margin strip,
 * and reduceMenu undoes that.
 */
package com.quadedor.util.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quadedor.R;
import com.quadedor.util.ResizeAnimation;

/**
 * Similar to {@code DrawerLayout} but pushes over the main content view
 */
public class TapCitiesNavigationDrawer extends RelativeLayout {

    private View menuView;
    private ImageView scrimView;
    private NavigationDrawerScrollView drawerScrollView;
    private int scrimColor;
    private int margin;
    private int gravity;

    public TapCitiesNavigationDrawer(Context context) {
        super(context);
        init();
    }

    public TapCitiesNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TapCitiesNavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Opaque black by default, but setMainView starts the scrim at alpha 0, so it stays
        // invisible until setScrimViewAlpha raises it.
        scrimColor = 0xff000000;
        // margin is both the menu's left margin and the amount by which the padding falls short of
        // the screen width.
        margin = (int) getResources().getDimension(R.dimen.drawer_margin);
    }

    /**
     * May be called before setMainView: the color is kept and applied when setMainView creates the
     * scrim.
     */
    public void setScrimColor(int color) {
        scrimColor = color;
        if (scrimView != null) {
            scrimView.setBackgroundColor(scrimColor);
        }
    }

    /**
     * Only LEFT, RIGHT, START or END are accepted; any other value returns at once and leaves the
     * gravity and all views as they were.
     */
    public void setMainView(View mainView, int gravity) {
        if (gravity != Gravity.LEFT && gravity != Gravity.RIGHT && gravity != Gravity.START &&
                gravity != Gravity.END) {
            return;
        } else {
            this.gravity = gravity;
        }
        drawerScrollView = new NavigationDrawerScrollView(getContext());
        drawerScrollView.setHorizontalScrollBarEnabled(false);
        drawerScrollView.setHorizontalFadingEdgeEnabled(false);
        drawerScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // WRAP_CONTENT width lets the LinearLayout grow to padding plus main view, which gives the
        // scroll container its scroll range.
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        LinearLayout linearLayout = new LinearLayout(getContext());
        // Example: a 1080 px screen with a 200 px margin gives 880 px of padding, so the content
        // is 1960 px wide and 880 px wider than the screen.
        int leftPadding = getResources().getDisplayMetrics().widthPixels - margin;
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            linearLayout.setPadding(0, 0, leftPadding, 0);
        } else {
            linearLayout.setPadding(leftPadding, 0, 0, 0);
        }

        //Need it inside another layout for the scrim view to work correctly
        RelativeLayout mainViewLayout = new RelativeLayout(getContext());
        mainViewLayout.addView(mainView);

        // Added after the main view so it draws on top of it.
        scrimView = new ImageView(getContext());
        setScrimColor(scrimColor);

        mainViewLayout.addView(scrimView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        setScrimViewAlpha(0.0f); //fully hidden
        // The holder is fixed at screen width so the main content keeps full width however wide
        // the padding is.
        int width = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams mainViewLayoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        linearLayout.addView(mainViewLayout, mainViewLayoutParams);

        drawerScrollView.addView(linearLayout, linearLayoutParams);
        addView(drawerScrollView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Added at index 0 so the menu stays beneath the scroll container whether it is set before or
     * after setMainView.
     */
    public void setMenuView(View menuView) {
        this.menuView = menuView;
        RelativeLayout.LayoutParams menuViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Starting the menu at margin matches the padding of width minus margin.
        menuViewLayoutParams.leftMargin = margin;
        addView(menuView, 0, menuViewLayoutParams);
        // Posted so it runs after layout, when menu.getHeight() is measured; the zero-duration
        // ResizeAnimation gets width − margin as both its start and end width.
        menuView.post(new Runnable() {
            @Override
            public void run() {
                View menu = TapCitiesNavigationDrawer.this.menuView;
                int width = getResources().getDisplayMetrics().widthPixels;
                ResizeAnimation resizeAnimation = new ResizeAnimation(
                        menu,
                        width - margin,
                        menu.getHeight(),
                        width - margin,
                        menu.getHeight());
                resizeAnimation.setDuration(0);
                menu.startAnimation(resizeAnimation);
            }
        });
    }

    /**
     * Needs setMainView first, since scrimView is created there; 0 is transparent and 1 opaque.
     */
    public void setScrimViewAlpha(float fraction) {
        // View.setAlpha exists only from Honeycomb on; earlier releases hold the value with a
        // zero-length AlphaAnimation kept by fillAfter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(fraction, fraction);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            scrimView.startAnimation(alphaAnimation);
        } else {
            scrimView.setAlpha(fraction);
        }
    }

    /**
     * With a left or start drawer the closed position is scroll 0, so opening scrolls right; the
     * end side is mirrored.
     */
    public void openDrawer() {
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            drawerScrollView.scrollRight();
        } else {
            drawerScrollView.scrollLeft();
        }
    }

    public void closeDrawer() {
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            drawerScrollView.scrollLeft();
        } else {
            drawerScrollView.scrollRight();
        }
    }

    /**
     * True for any scroll offset away from the closed end, including partway through a drag or
     * scroll.
     */
    public boolean isDrawerOpen() {
        // The closed end is scrollX 0 for left or start gravity and the maximum scroll offset for
        // right or end.
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            return drawerScrollView.getScrollX() != 0;
        }
        return drawerScrollView.getScrollX() < drawerScrollView.maxScrollX();
    }

    /**
     * Compares the menu's current width with the full screen width that showFullMenu resizes it
     * toward.
     */
    public boolean isFullMenuShown() {
        return menuView.getWidth() == getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Padding grows to the full screen width, extending the scroll range by margin.
     */
    public void showFullMenu() {
        View linearLayout = drawerScrollView.getChildAt(0);
        int leftPadding = getResources().getDisplayMetrics().widthPixels;
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            linearLayout.setPadding(0, 0, leftPadding, 0);
        } else {
            linearLayout.setPadding(leftPadding, 0, 0, 0);
        }
        // Posted so the scroll runs after the new padding is laid out and the larger range
        // applies.
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                    drawerScrollView.scrollRight(620);
                } else {
                    drawerScrollView.scrollLeft(620);
                }
            }
        });
        int width = getResources().getDisplayMetrics().widthPixels;
        // The menu's left margin drops to 0 right after the animation starts, so translating from
        // +margin to 0 starts it where it stood and moves it to its new place.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                margin,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0);
        ResizeAnimation resizeAnimation = new ResizeAnimation(
                menuView,
                width - margin,
                menuView.getHeight(),
                width,
                menuView.getHeight());

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(resizeAnimation);

        // AnimationSet(true) shares one interpolator, and the set's 200 ms duration applies to
        // both child animations.
        menuView.startAnimation(animationSet);
        RelativeLayout.LayoutParams menuViewLayoutParams =
                (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        menuViewLayoutParams.leftMargin = 0;
        menuView.setLayoutParams(menuViewLayoutParams);
    }

    /**
     * Same steps as showFullMenu, but the set gets no duration, so its animations keep Animation's
     * default of 0 and finish at once.
     */
    public void showFullMenuInstant() {
        View linearLayout = drawerScrollView.getChildAt(0);
        int leftPadding = getResources().getDisplayMetrics().widthPixels;
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            linearLayout.setPadding(0, 0, leftPadding, 0);
        } else {
            linearLayout.setPadding(leftPadding, 0, 0, 0);
        }
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                    drawerScrollView.scrollRight(620);
                } else {
                    drawerScrollView.scrollLeft(620);
                }
            }
        });
        int width = getResources().getDisplayMetrics().widthPixels;
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                margin,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0);
        ResizeAnimation resizeAnimation = new ResizeAnimation(
                menuView,
                width - margin,
                menuView.getHeight(),
                width,
                menuView.getHeight());

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(resizeAnimation);

        menuView.startAnimation(animationSet);
        RelativeLayout.LayoutParams menuViewLayoutParams =
                (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        menuViewLayoutParams.leftMargin = 0;
        menuView.setLayoutParams(menuViewLayoutParams);
    }

    /**
     * Shrink the drawer back to the minimum size it had initially
     */
    public void reduceMenu() {
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            drawerScrollView.customSmoothScrollByWithDuration(-margin, 440);
        } else {
            drawerScrollView.customSmoothScrollByWithDuration(margin, 440);
        }
        // The 600 ms delay outlasts the 440 ms scroll, so the padding and scroll range shrink back
        // to width minus margin only after the scroll has moved.
        drawerScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                View linearLayout = drawerScrollView.getChildAt(0);
                int leftPadding = getResources().getDisplayMetrics().widthPixels - margin;
                if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                    linearLayout.setPadding(0, 0, leftPadding, 0);
                } else {
                    linearLayout.setPadding(leftPadding, 0, 0, 0);
                }
            }
        }, 600);

        int width = getResources().getDisplayMetrics().widthPixels;
        // leftMargin becomes margin below, so starting the translation at −margin keeps the menu
        // at its old place before it slides.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                -margin,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0);
        ResizeAnimation resizeAnimation = new ResizeAnimation(
                menuView,
                width,
                menuView.getHeight(),
                width - margin,
                menuView.getHeight());

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the negative right margin after the animation leaves a width of parent
                // minus margin, matching the initial menu layout.
                RelativeLayout.LayoutParams menuViewLayoutParams =
                        (RelativeLayout.LayoutParams) menuView.getLayoutParams();
                menuViewLayoutParams.rightMargin = 0;
                menuView.setLayoutParams(menuViewLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(resizeAnimation);

        menuView.startAnimation(animationSet);
        RelativeLayout.LayoutParams menuViewLayoutParams =
                (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        // With MATCH_PARENT, a left margin of margin plus a right margin of −margin keeps the menu
        // full width while only shifted, for the whole animation.
        menuViewLayoutParams.leftMargin = margin;
        menuViewLayoutParams.rightMargin = -margin;
        menuView.setLayoutParams(menuViewLayoutParams);
    }
}
