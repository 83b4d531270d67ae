/*
 * Shows a coloured, horizontally scrolling text strip at the top of an activity's content, sized
 * to the status bar height. parseStripResponse checks a server reply, extracts text, colours and
 * display time, and calls showStrip once eMMaBaseSDK.checkFilterInfo accepts the optional filter
 * block. showStrip repeats the text, adds the strip over the content, starts its scroll after a
 * one-second delay and, unless the window was already fullscreen, hides the status bar and pads
 * the app's main view down while the strip shows. The static fields carry the window state and
 * views that the delayed hide task restores.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class eMMaStripManager {

    /**
     * Whether this class may toggle FLAG_FULLSCREEN; it is cleared when an activity is already
     * fullscreen and is not set back to true anywhere in this class.
     */
    private static boolean configFullScreen = true;
    private static View appMainView = null;
    private static FrameLayout rootLayout;
    private static int paddingTop = 0;

    /**
     * A missing status, error, response or response field throws JSONException to the caller; a
     * reply with another status or a non-zero error shows nothing.
     */
    public static void parseStripResponse(Context ctx, JSONObject stripObject) throws JSONException {
        int status = stripObject.getInt("status");
        int error = stripObject.getInt("error");
        if (status == 200 && error == 0) {
            JSONObject response = stripObject.getJSONObject("response");
            String text = response.getString("emma_message");
            // The reply holds colours without a leading '#', which Color.parseColor needs; a value
            // it cannot parse throws IllegalArgumentException later in showStrip.
            String background = "#" + response.getString("emma_background_color");
            String textColor = "#" + response.getString("emma_text_color");
            // Seconds in the reply become milliseconds; 0 means no hide task is scheduled.
            long time = response.getLong("emma_shown_time") * 1000;

            JSONObject filterInfo;
            filterInfo = response.optJSONObject("FILTER_INFO");

            boolean showStrip = eMMaBaseSDK.checkFilterInfo(filterInfo);

            if (showStrip) {
                eMMaStripManager.showStrip(ctx, text, time, textColor, background);
            }
        }
    }


    public static void showStrip(Context ctx, String text, long timeShowing, String textColor, String textBackgound) {
        if (ctx instanceof Activity) {
            final Activity activity = (Activity) ctx;
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                configFullScreen = false;
            }

            // android.R.id.content is the FrameLayout holding the activity's layout; its last
            // child is taken as the app view to pad.
            rootLayout = (FrameLayout) activity.findViewById(android.R.id.content);
            if (appMainView == null || appMainView.getParent() != rootLayout) {
                // Kept statically and taken again when the current activity's content does not hold it.
                appMainView = rootLayout.getChildAt(rootLayout.getChildCount() - 1);
            }
            // Captured before this call adds any padding, so the hide task can put this value
            // back.
            paddingTop = appMainView.getPaddingTop();

            final ScrollTextView strip = new ScrollTextView(ctx);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
            strip.setLayoutParams(layoutParams);
            strip.setTextColor(Color.parseColor(textColor));
            strip.setSingleLine(true);
            strip.setText(text);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setSelected(true);

            final LinearLayout stripContainer = new LinearLayout(ctx);
            ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            stripContainer.setLayoutParams(layoutParams2);
            stripContainer.setBackgroundColor(Color.parseColor(textBackgound));

            // The cast binds to timeShowing before the division, giving whole seconds: 5000 ms
            // gives 5 and 0 gives 10, and multiplyTextInString then leaves 6 or 11 copies of the
            // text.
            int times = (int) timeShowing / 1000;
            if (timeShowing == 0) {
                times = 10;
            }

            multiplyTextInString(strip, times);

            stripContainer.addView(strip);
            // startScroll reads getWidth, which is zero until the strip is laid out; posting it
            // one second after the view is added lets layout run first.
            final Handler scrollHandler = new Handler();
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    strip.startScroll();
                }
            }, 1000);

            rootLayout.addView(stripContainer);

            if (configFullScreen) {
                // Hiding the status bar frees the space the strip covers, and the matching top
                // padding pushes the app view down by the same height so the strip does not cover
                // its top.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                appMainView.setPadding(appMainView.getPaddingLeft(), paddingTop + getStatusBarHeight(activity), appMainView.getPaddingRight(), appMainView.getPaddingBottom());
            }

            if (timeShowing > 0) {
                final Handler handler = new Handler();
                // Undoes the flag and padding only when they were applied above, then hides the
                // strip.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (configFullScreen) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            appMainView.setPadding(appMainView.getPaddingLeft(), paddingTop, appMainView.getPaddingRight(), appMainView.getPaddingBottom());
                        }
                        strip.setVisibility(View.GONE);
                        rootLayout.removeView(strip);
                    }
                }, timeShowing);
            }
        }
    }

    private static void moveScroll(final TextView scrollView) {
        if (scrollView.getScrollX() < scrollView.getWidth() - scrollView.getRootView().getWidth()) {
            scrollView.scrollBy(1, 0);
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveScroll(scrollView);
            }
        }, 5);
    }

    /**
     * Appends the original text times more times: "Hi" with 2 gives "HiHiHi"; 0 or a negative
     * count leaves it unchanged.
     */
    private static void multiplyTextInString(TextView textView, int times) {
        String text = textView.getText().toString();
        for (int i = 0; i < times; i++) {
            text += textView.getText().toString();
        }
        textView.setText(text);
    }

    /**
     * TextView whose text a Scroller with a linear interpolator moves right to left, starting a
     * new pass from the right edge each time one ends.
     */
    private static class ScrollTextView extends TextView {

        private Scroller mSlr;
        /**
         * Milliseconds for a full pass of calculateScrollingLen pixels; a resumed pass gets a
         * proportional share.
         */
        private int mRndDuration = 10000;
        /**
         * Scroll x where the next pass starts; minus the view width puts the text just past the
         * right edge.
         */
        private int mXPaused = 0;
        private boolean mPaused = true;

        /**
         * Constructor
         * Call super() and then setup everthing we need
         *
         * @param context
         * @param attrs
         * @param defStyle
         */
        public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            //set not wrap, and setup at last line
            setSingleLine();
            setEllipsize(null);
            // Stays invisible until resumeScroll starts a pass.
            setVisibility(View.INVISIBLE);
        }

        /**
         * Constructor
         * Call super() and then setup everthing we need
         *
         * @param context
         */
        public ScrollTextView(Context context) {
            this(context, null);
            //set not wrap, and setup at last line
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        /**
         * Constructor
         * Call super() and then setup everthing we need
         *
         * @param context
         * @param attrs
         */
        public ScrollTextView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.textViewStyle);
            //set not wrap, and setup at last line
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        /**
         * Start scroll the TextView with special properties
         * Scroll the TextView Right->Left in Duration milliseconds
         * We use a Scroller so we can choose to use an interpolator
         */
        public void startScroll() {
            mXPaused = getWidth() * -1;
            // Forces mPaused to true so resumeScroll does not return early.
            mPaused = true;

            resumeScroll();
        }

        /**
         * Start scrolling from where 'last' paused.
         * Scroll the TextView Right->Left in Duration milliseconds
         */
        public void resumeScroll() {
            if (!mPaused) {
                return;
            }

            setHorizontallyScrolling(true);
            //create it NOW, in this thread...
            mSlr = new Scroller(getContext(), new LinearInterpolator());
            // TextView's computeScroll applies the current x of the Scroller installed here while
            // it runs.
            setScroller(mSlr);
            // scroll from mXPaused to (mXPaused + getWidth() + (longest possible width) )
            int scrollingLen = calculateScrollingLen();
            // With width 400 and text 1200 px wide, scrollingLen is 1600; from -400 the distance
            // is 1600 and the duration the full 10000 ms, ending at 1200; resuming at 400 gives
            // 800 px in 5000 ms.
            final int distance = scrollingLen - (getWidth() + mXPaused);
            // duration re-adjusted by how much 'time' we skip...
            int duration = (new Double(mRndDuration * distance * 1 / scrollingLen)).intValue();

            setVisibility(View.VISIBLE);
            mSlr.startScroll(mXPaused, 0, distance, 0, duration);

            invalidate();

            mPaused = false;
        }

        private int calculateScrollingLen() {
            TextPaint tp = getPaint();
            Rect rect = new Rect();
            String strTxt = getText().toString();
            tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
            // Text width plus view width is the travel from fully off the right edge to fully off
            // the left.
            int scrollingLen = rect.width() + getWidth();
            return scrollingLen;
        }

        public void pauseScroll() {
            if (null == mSlr) {
                return;
            }

            if (mPaused) {
                return;
            }

            mPaused = true;

            // Keeps the current x so resumeScroll continues from here with a shortened duration.
            mXPaused = mSlr.getCurrX();

            mSlr.abortAnimation();
        }

        @Override
        public void computeScroll() {
            super.computeScroll();

            if (null == mSlr) {
                return;
            }

            // Runs during drawing; when a pass ends and the view is not paused a new one starts,
            // so the strip loops until paused.
            if (mSlr.isFinished() && !mPaused) {
                startScroll();
            }
        }

        /**
         * Get the duration we use to scroll
         *
         * @return mRndDuration
         */
        public int getRndDuration() {
            return mRndDuration;
        }

        /**
         * Set the duration of scrolling from Right to Left
         *
         * @param duration the mRndDuration to set
         */
        public void setRndDuration(int duration) {
            this.mRndDuration = duration;
        }

        public boolean isPaused() {
            return mPaused;
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when the resource id
     * is not found.
     */
    private static int getStatusBarHeight(Activity ctx) {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
