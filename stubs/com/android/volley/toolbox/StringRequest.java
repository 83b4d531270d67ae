// Stand-in for the Volley flavour's com.android.volley.toolbox.StringRequest: a request whose
// answer is the body as text (charset from the Content-Type header, UTF-8 otherwise).
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;

public class StringRequest extends Request<String> {

    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Volley's StringRequest falls back to ISO-8859-1 when the header names no charset; this
        // stub falls back to UTF-8.
        String charset = "UTF-8";
        String contentType = response.headers.get("Content-Type");
        if (contentType != null && contentType.contains("charset=")) {
            charset = contentType.substring(contentType.indexOf("charset=") + 8).trim();
        }
        return Response.success(new String(response.data, Charset.forName(charset)));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
