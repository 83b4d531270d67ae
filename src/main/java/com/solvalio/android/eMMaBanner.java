/*
 * Decides in its constructor whether the promo banner may appear, recording each showing in the
 * SDK's shared preferences, and only then builds a bar holding the creative image and a close
 * button. A tap on the image replaces the bar with the promo page through eMMaAdBall.showPromo.
 * The close button, the auto-hide timer and the page's X all go through eMMaBaseSDK.closeBanner.
 * shouldShow keeps the outcome of the decision.
 */
package com.solvalio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A banner at the top (position 0) or bottom (position 1) of the activity with the phone
 * (showOn 1) or tablet (showOn 2) creative; showOn 0 is both. It is shown at most maxViews times
 * (0: no limit), not again within timeBetween seconds, and for timeShowing seconds (0: until
 * closed). A tap reports the click and opens the promo url.
 */
class eMMaBanner extends FrameLayout {
    private static final int communicationId = 5;
    /**
     * Package-visible result of the constructor's checks; false means the constructor returned
     * before adding any child view.
     */
    boolean shouldShow;
    private String idPromo;
    private String url;
    private eMMaWebViewInterface ewi;
    private WebView webview;
    /**
     * Bound to the thread that builds the banner. It carries only the auto-hide callback, so
     * removeCallbacksAndMessages(null) clears exactly that.
     */
    private Handler handler = new Handler();

    eMMaBanner(Context ctx, String url, String urlBannerSp, String urlBannerTb, Button closeButton, eMMaWebViewInterface ewi,
               int timeShowing, int timeBetween, int maxViews, int position, int showOn, int bottomMarginY, int topMarginY, String idPromo) {
        super(ctx);
        this.url = url;
        this.ewi = ewi;
        this.idPromo = idPromo;
        // Large and extra-large screen layouts count as tablets.
        boolean tablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // A tablet prefers the tablet creative and any other device the phone creative, and each
        // falls back to the other when it is missing. Example: a phone with only urlBannerTb set
        // still gets the tablet image.
        String creative = tablet && urlBannerTb != null ? urlBannerTb : (urlBannerSp != null ? urlBannerSp : urlBannerTb);
        SharedPreferences sp = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
        int views = sp.getInt("eMMa_banner_" + idPromo, 0);
        long now = System.currentTimeMillis();
        // All four checks must pass: a creative exists, the device type matches showOn, the
        // per-promo view count is below maxViews, and timeBetween seconds have passed since the
        // last showing. Example: with timeBetween 60, a last showing 45 000 ms ago fails. A
        // missing time key reads as 0, so a first showing passes that check for any realistic
        // timeBetween.
        shouldShow = creative != null && (showOn == 0 || showOn == (tablet ? 2 : 1))
                && (maxViews <= 0 || views < maxViews)
                && now - sp.getLong("eMMa_banner_time_" + idPromo, 0) >= timeBetween * 1000L;
        if (!shouldShow) {
            eMMaBaseSDK.Log("Banner " + idPromo + " not shown");
            return;
        }
        // The count and the time are saved as soon as the checks pass, before the image loads or
        // the bar is seen, so each construction that passes counts as one view.
        sp.edit().putInt("eMMa_banner_" + idPromo, views + 1).putLong("eMMa_banner_time_" + idPromo, now).commit();

        FrameLayout bar = new FrameLayout(ctx);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                position == 1 ? Gravity.BOTTOM : Gravity.TOP);
        lp.setMargins(0, topMarginY, 0, bottomMarginY);
        addView(bar, lp);
        ImageView image = new ImageView(ctx);
        image.setAdjustViewBounds(true);
        bar.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        eMMaAdBall.loadImage(image, creative);
        // A button supplied by the app keeps its own look and only the fallback gets the X label.
        // In both cases its click listener is replaced.
        Button close = closeButton != null ? closeButton : new Button(ctx);
        if (closeButton == null) {
            close.setText("X");
        }
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                eMMaBaseSDK.closeBanner();
            }
        });
        bar.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        // A value of 0 or less sets no timer. The callback checks getParent(), so a banner that
        // was already removed does not close again.
        if (timeShowing > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getParent() != null) {
                        eMMaBaseSDK.closeBanner();
                    }
                }
            }, timeShowing * 1000L);
        }
    }

    /**
     * Cancels the auto-hide first, so the timer does not close the promo page the user opened.
     */
    private void open() {
        handler.removeCallbacksAndMessages(null);
        eMMaBaseSDK.onCommunicationClicked(communicationId, idPromo);
        webview = eMMaAdBall.showPromo(this, url, ewi, new OnClickListener() {
            @Override
            public void onClick(View v) {
                eMMaBaseSDK.closeBanner();
            }
        });
    }

    /**
     * Drops the pending timer as well as the page, so a closed banner leaves no callback behind.
     */
    void close() {
        handler.removeCallbacksAndMessages(null);
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
    }
}
