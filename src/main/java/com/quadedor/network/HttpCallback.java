package com.quadedor.network;

/**
 * Receives the answer of an {@link HttpRequester} request. It is called on the requester's worker
 * thread, not on the UI thread.
 */
public interface HttpCallback {

    /**
     * @param requestCode  the code the caller gave to makeHttpRequest
     * @param responseCode the HTTP status, or -1 when no answer arrived
     * @param data         the body of a 200 answer, otherwise {@link HttpRequester#NO_RESULT}
     */
    void httpRequestCallback(int requestCode, int responseCode, String data);
}
