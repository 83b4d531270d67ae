package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tab promo as a Fragment, for apps that take it through eMMaPromoFragmentInterface.onAddeMMaTab:
 * shows the "url" argument in a web view and reports the promo (promoId) on every resume, as
 * eMMaTabWebView does.
 */
public class eMMaFragmentWebView extends Fragment {
    /**
     * This is static, so it is shared by every instance and must be set before the fragment
     * resumes.
     */
    static String promoId;
    private static final int communicationId = 3;
    private View webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "url" argument is required. Without arguments, this line throws.
        webview = eMMaWebView.inflate(webview, getActivity(), getArguments().getString("url"));
        return webview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume counts as a click, including a return from another screen.
        if (promoId != null) {
            eMMaBaseSDK.onCommunicationClicked(communicationId, promoId);
        }
    }
}
