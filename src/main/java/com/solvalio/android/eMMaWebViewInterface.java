package com.solvalio.android;

/**
 * Callback for a URL the user opens from the web view, either a store link or a URL that is
 * loaded.
 */
public interface eMMaWebViewInterface {
    /**
     * Evento que es llamado cuando el usuario navega a una url desde el web view
     *
     * @param url url actual
     */
    void oneMMaWebviewClick(String url);
}
