/*
 * Activity that fills its window with a WebView and loads either a URL or an HTML string passed as
 * intent extras; the action id extra is only logged.
 */
package com.dortaro.moca.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortaro.moca.utils.MLog;

/**
 * Shows the web page or the embedded HTML of an action.
 */
public class WebPageActivity extends Activity {

    public static final String ACTION_URL = "com.dortaro.moca.ui.ACTION_URL";
    public static final String ACTION_EMBEDDED_HTML = "com.dortaro.moca.ui.ACTION_EMBEDDED_HTML";
    public static final String ACTION_ID = "com.dortaro.moca.ui.ACTION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient, clicked links would open in a separate browser app; this keeps
        // them inside the view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(ACTION_URL);
        String html = getIntent().getStringExtra(ACTION_EMBEDDED_HTML);
        MLog.d("Show page of action %s", getIntent().getStringExtra(ACTION_ID));
        // A URL wins when both extras are set; with neither, the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            // With a null base URL, relative links in the HTML have nothing to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }
}
