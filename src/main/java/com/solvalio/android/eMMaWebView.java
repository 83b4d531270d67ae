/*
 * Builds web views that load a URL with JavaScript on and optional zoom, and sends their
 * navigation through a client that reports campaign clicks. The touch listener sets the shared
 * webTouched flag on touch down or up. The client clears that flag when it reports a click, so
 * each touch sequence reports at most one click. campaignId is static and shared, and each client
 * keeps a copy taken when it is built. inflate either reuses the view it is given or builds a
 * zoomable one, and detaches it from any parent.
 */
package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class eMMaWebView {
    /**
     * Shared by every web view built here. It stays true until a navigation with a known campaign
     * id reports a click.
     */
    private static boolean webTouched = false;
    /**
     * The communication type sent with every click report and every scheme-handling call made by
     * the client.
     */
    private static final int communicationId = 2;
    public static String campaignId;

    @SuppressLint("SetJavaScriptEnabled")
    static WebView getWebView(Context c, String url, eMMaWebViewInterface ewi, boolean invisible, boolean withZoom) {
        // Passes a null promotion id, so campaignId keeps whatever value it already had.
        return getWebView(c, url, ewi, invisible, withZoom, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    static WebView getWebView(Context c, String url, eMMaWebViewInterface ewi, boolean invisible, boolean withZoom, String idPromo) {
        WebView webview = new WebView(c);

        // The latest non-null id is kept here; each web view's client captures the id in effect
        // when it is built and reports clicks against that campaign.
        if (idPromo != null) campaignId = idPromo;

        AlertDialog ad = new AlertDialog.Builder(c).create();
        ProgressDialog pd = null;

        // The client copies campaignId when it is constructed, so the assignment above must run
        // before this line.
        webview.setWebViewClient(new eMMaWebViewCliente(pd, ad, ewi));
        webview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (withZoom) {
            webview.getSettings().setBuiltInZoomControls(true);

            // setDisplayZoomControls exists only from API 11. It hides the on-screen zoom buttons
            // and keeps pinch zoom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webview.getSettings().setDisplayZoomControls(false);
            }

            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
        }

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.loadUrl(url);
        webview.requestFocus(View.FOCUS_DOWN);

        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        eMMaWebView.webTouched = true;
                        v.requestFocusFromTouch();
                        break;
                }

                // Returning false lets the WebView still handle the touch itself, so scrolling and
                // link taps keep working.
                return false;
            }
        });

        return webview;
    }

    public static View inflate(View v, Context ctx, String url) {
        if (v == null) {
            v = getWebView(ctx, url, null, false, true);
        }

        // Removing the view from its old parent lets the caller add it to a new container. Adding
        // a view that still has a parent throws IllegalStateException.
        if (v.getParent() != null) {
            ((ViewManager) v.getParent()).removeView(v);
        }

        return v;
    }

    private static class eMMaWebViewCliente extends WebViewClient {
        private ProgressDialog progressBar;
        private AlertDialog alertDialog;
        private eMMaWebViewInterface ewvi;
        /**
         * A snapshot of the shared id. Later getWebView calls do not change the campaign this
         * client reports.
         */
        private final String campaignId = eMMaWebView.campaignId;

        public eMMaWebViewCliente(ProgressDialog pd, AlertDialog ad, eMMaWebViewInterface ewi) {
            progressBar = pd;
            alertDialog = ad;
            ewvi = ewi;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Passes each page start to the SDK's scheme handling with the current touch state.
            // Its boolean result is ignored here.
            eMMaBaseSDK.richPushUrlWithSchemeWebView(view.getContext(), view, url, webTouched, campaignId, communicationId, ewvi);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            eMMaBaseSDK.Log("SCHEMA URL " + url);

            // Play Store links open through an external VIEW intent and are never loaded in the
            // web view.
            if ((url != null) && (url.startsWith("market://"))) {
                eMMaBaseSDK.Log("startview: link to Google Play");
                view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));

                if (webTouched  && campaignId != null) {
                    webTouched = false;
                    eMMaBaseSDK.onCommunicationClicked(communicationId, campaignId);
                }

                if (ewvi != null) {
                    ewvi.oneMMaWebviewClick(url);
                }
            } else if (!eMMaBaseSDK.richPushUrlWithSchemeWebView(view.getContext(), view, url, webTouched, campaignId, communicationId, ewvi)) {
                view.loadUrl(url);

                if (webTouched  && campaignId != null) {
                    webTouched = false;
                    eMMaBaseSDK.onCommunicationClicked(communicationId, campaignId);
                }

                if (ewvi != null) {
                    ewvi.oneMMaWebviewClick(url);
                }
            }

            // Always true, so the WebView never navigates on its own, and every load goes through
            // the branches above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }

            // Makes the parent container visible once a page has finished loading.
            ViewParent parent = view.getParent();
            if(parent != null && parent instanceof View) {
                ((View) parent).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged. No dialog or callback is triggered.
            eMMaBaseSDK.Log("Error " + errorCode + " loading url: " + failingUrl + " on WebView. Descrpition: " + description);
        }
    }
}
