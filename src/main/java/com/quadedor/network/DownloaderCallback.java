package com.quadedor.network;

/**
 * Receives the outcome of a {@link ContentDownloader} download, on the UI thread.
 */
public interface DownloaderCallback {

    /**
     * Receives SUCCESS only once content.json holds the complete new package.
     */
    void downloadCallback(ContentDownloader.Result result);
}
