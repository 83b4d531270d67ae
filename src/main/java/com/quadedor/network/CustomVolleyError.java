package com.quadedor.network;

import com.android.volley.error.VolleyError;

import java.nio.charset.Charset;

/**
 * Every error that RequestManager delivers: the HTTP status of the answer (-1 when none arrived)
 * and its body as the message, e.g. {"code":"1"}.
 */
public class CustomVolleyError extends VolleyError {

    private final int statusCode;
    private final String body;

    public CustomVolleyError(VolleyError error) {
        super(error.networkResponse);
        // The original error is kept as the cause, and its response as this error's
        // networkResponse.
        initCause(error);
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            // A response without data gives an empty message. Without any response, the original
            // message is kept, and it may be null.
            body = error.networkResponse.data == null ? ""
                    : new String(error.networkResponse.data, Charset.forName("UTF-8"));
        } else {
            statusCode = -1;
            body = error.getMessage();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return body;
    }
}
