package com.quadedor.fragment;

import android.net.Uri;

/**
 * Shows a PDF document (a point's website ending in ".pdf"). The web view cannot render PDF
 * itself, so the document is opened through an online document viewer page.
 */
public class PDFFragment extends WebViewFragment {
    public static final String TAG = "PDFFragment";

    private static final String VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

    public static PDFFragment newInstance(String url, String title) {
        return setArguments(new PDFFragment(), url, title);
    }

    @Override
    protected String getPageUrl() {
        // The page address is encoded so that its own "&", "?" and "=" stay inside the viewer's
        // url parameter.
        return VIEWER_URL + Uri.encode(super.getPageUrl());
    }
}
