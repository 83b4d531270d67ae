// Stand-in for the Volley flavour's com.android.volley.RequestQueue: runs each request over
// HttpURLConnection on a worker thread and delivers its answer or error on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    /**
     * Only GET, POST, PUT and DELETE are mapped here, by their Volley Method values 0 to 3; Volley
     * itself also sends HEAD, OPTIONS, TRACE and PATCH.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "volley-network");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler delivery = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        // Volley's queue can answer from its response cache, retries by the request's retry policy
        // and skips canceled requests; this stub sends every request to the network exactly once
        // and checks neither cancelation nor cache.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    NetworkResponse networkResponse = perform(request);
                    if (networkResponse.statusCode < 200 || networkResponse.statusCode > 299) {
                        response = Response.error(request.parseNetworkError(new VolleyError(networkResponse)));
                    } else {
                        response = request.parseNetworkResponse(networkResponse);
                        if (!response.isSuccess()) {
                            response = Response.error(request.parseNetworkError(response.error));
                        }
                    }
                } catch (IOException e) {
                    // Volley raises subclasses such as TimeoutError or NoConnectionError here;
                    // this stub wraps every IOException in a plain VolleyError.
                    response = Response.error(request.parseNetworkError(new VolleyError(e)));
                }
                final Response<T> result = response;
                delivery.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            request.deliverResponse(result.result);
                        } else {
                            request.deliverError(result.error);
                        }
                    }
                });
            }
        });
        return request;
    }

    private static NetworkResponse perform(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setRequestMethod(METHODS[request.getMethod()]);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                in.close();
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            return new NetworkResponse(status, data.toByteArray(), headers);
        } finally {
            connection.disconnect();
        }
    }
}
