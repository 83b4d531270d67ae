/*
 * onCreate takes the address and title from the fragment arguments, and onCreateView builds a
 * WebView and loads getPageUrl(), which subclasses override to wrap the address. The navigation
 * toolbar's progress bar is fed by the chrome client and set back to 0 when the view is destroyed.
 * Back is consumed while the page history has an earlier page.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the navigation stack, under the category or point name as title. Links
 * stay inside the view, back walks the page history before leaving the screen, and the load
 * progress is shown in the toolbar.
 */
public class WebViewFragment extends QuadedorFragment {
    public static final String TAG = "WebViewFragment";

    protected static final String ARG_URL = "url";
    protected static final String ARG_TITLE = "title";

    protected String url;
    protected String title;
    protected WebView webView;

    public static WebViewFragment newInstance(String url, String title) {
        return setArguments(new WebViewFragment(), url, title);
    }

    /**
     * Generic so that each subclass's factory gets its own type back while sharing the argument
     * keys.
     */
    protected static <T extends WebViewFragment> T setArguments(T fragment, String url, String title) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must have been set through setArguments; the address must not be null,
        // because getPageUrl calls url.contains.
        url = getArguments().getString(ARG_URL);
        title = getArguments().getString(ARG_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Keeps followed links in this view instead of handing them to the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Either reference may be null while the fragment is detached, so both are checked
                // before the progress is shown.
                if (activity != null && activity.navigationFragment != null) {
                    activity.navigationFragment.setToolbarProgress(newProgress);
                }
            }
        });
        webView.loadUrl(getPageUrl());
        return webView;
    }

    /**
     * Addresses stored without a scheme (as point websites are) are opened over http.
     */
    protected String getPageUrl() {
        return url.contains("://") ? url : "http://" + url;
    }

    @Override
    public void onDestroyView() {
        if (activity != null && activity.navigationFragment != null) {
            // Reset to 0 so that a half-filled bar is not left over the next screen.
            activity.navigationFragment.setToolbarProgress(0);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // Returning true tells the caller that Back was consumed by the page history.
            return true;
        }
        return false;
    }

    @Override
    protected void requestToolbarTitle() {
        // Without a title, the toolbar title is left unchanged.
        if (title != null) {
            setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.RIGHT);
        }
    }

    @Override
    protected void requestToolbarRightIcon() {
        // Clears any right button that the previous screen left.
        setToolbarRightButton(null, null);
    }

    @Override
    protected void requestToolbarLeftIcon() {
        setToolbarLeftBackButton();
    }

    @Override
    protected void requestToolbarColor() {
        setToolbarDefaultColor();
    }

    @Override
    protected void requestRequestedOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
