package com.solvalio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * A floating ball with the promo's image over the activity. A tap reports the click and opens the
 * promo url in a web view with an "X" that closes the ad ball.
 */
class eMMaAdBall extends FrameLayout {
    private static final int communicationId = 4;
    private String idPromo;
    private String url;
    private eMMaWebViewInterface ewi;
    private WebView webview;

    eMMaAdBall(Context ctx, String idPromo, String url, String imageUrl, eMMaWebViewInterface ewi) {
        super(ctx);
        this.idPromo = idPromo;
        this.url = url;
        this.ewi = ewi;
        // The ball is 64 dp: at density 2.0 that is 128 px, with 32 px margins on every side.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        ImageView ball = new ImageView(ctx);
        LayoutParams lp = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
        lp.setMargins(size / 4, size / 4, size / 4, size / 4);
        addView(ball, lp);
        ball.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        loadImage(ball, imageUrl);
    }

    private void open() {
        // The click is reported before the page opens.
        eMMaBaseSDK.onCommunicationClicked(communicationId, idPromo);
        // The web view is kept so close() can destroy it.
        webview = showPromo(this, url, ewi, new OnClickListener() {
            @Override
            public void onClick(View v) {
                eMMaBaseSDK.closeAdBall();
            }
        });
    }

    /** Replaces the promo's views with its page and an "X" button that closes it; the ad ball and the banner open so. */
    static WebView showPromo(FrameLayout promo, String url, eMMaWebViewInterface ewi, OnClickListener close) {
        // Removing all views drops the ball or banner image. Afterwards only the page and the "X"
        // are shown.
        promo.removeAllViews();
        WebView page = eMMaWebView.getWebView(promo.getContext(), url, ewi, false, true);
        promo.addView(page);
        Button b = new Button(promo.getContext());
        b.setText("X");
        b.setOnClickListener(close);
        // The "X" is added after the page, so it is drawn over it in the top right corner.
        promo.addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        return page;
    }

    /**
     * This only destroys the web view. The ad ball itself stays attached.
     */
    void close() {
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
    }

    /**
     * Downloads the image off the main thread and shows it in the view.
     */
    static void loadImage(final ImageView view, final String src) {
        // With no image URL, the ball stays empty but can still be tapped.
        if (src == null) {
            return;
        }
        // Network reads are not allowed on the main thread, so each image gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(src).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Views may only be changed on the main thread. On any error the view keeps no
                    // image and the failure is only logged.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    eMMaBaseSDK.Log("Image not loaded: " + src);
                }
            }
        }).start();
    }
}
