package com.solvalio.android;

import java.util.List;

/**
 * Singleton que guarda los esquemas de url comunes de los webviews de la plataforma
 */

class eMMaWebViewManager {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static eMMaWebViewManager ourInstance = new eMMaWebViewManager();
    private List<String> schemesUrl;

    public static eMMaWebViewManager getInstance() {
        return ourInstance;
    }

    private eMMaWebViewManager() {
    }

    /**
     * Null until setSchemesUrl is called; the list is kept by reference and not copied.
     */
    public List<String> getSchemesUrl() {
        return schemesUrl;
    }

    public void setSchemesUrl(List<String> schemesUrl) {
        this.schemesUrl = schemesUrl;
    }
}
