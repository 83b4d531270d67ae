/*
 * Sends one HTTP request with Apache's DefaultHttpClient on AsyncTask's thread pool and reports
 * the result once through HttpCallback. makeHttpRequest runs the attempt loop in the background,
 * and send builds a fresh client plus the POST, GET or DELETE request for each attempt. A new
 * attempt is made only while no answer at all has arrived. Calls share no state, so several
 * requests can run in parallel.
 */
package com.quadedor.network;

import android.os.AsyncTask;

import com.quadedor.manager.LogManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Runs one request off the UI thread and hands its answer to an {@link HttpCallback}, on that
 * worker thread.
 */
public class HttpRequester {

    /**
     * Any value other than METHOD_POST and METHOD_DELETE is sent as GET.
     */
    public static final int METHOD_POST = 0;
    public static final int METHOD_GET = 1;
    public static final int METHOD_DELETE = 2;

    /** Handed to the callback instead of a body when no 200 answer arrived. */
    public static final String NO_RESULT = "Result";

    /**
     * 15 s each for connecting and for socket reads; with retries 2 a caller can wait through
     * three attempts.
     */
    private static final int TIMEOUT = 15000;

    /**
     * @param method      METHOD_POST sends the parameters as a form; GET and DELETE put them in the
     *                    query
     * @param retries     further attempts after a failed connection
     */
    public void makeHttpRequest(final int method, final String url, final List<NameValuePair> params,
                                final HttpCallback callback, final int requestCode, final int retries) {
        // THREAD_POOL_EXECUTOR instead of execute(), so a slow request doesn't hold up others
        // queued on AsyncTask's serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                // Stays -1 until some answer arrives; both the loop condition and the callback
                // read it.
                int responseCode = -1;
                String result = NO_RESULT;
                // retries 0 means one attempt and retries 2 up to three; the loop stops at the
                // first answer of any status, so a 500 is never retried, only exceptions are.
                for (int attempt = 0; attempt <= retries && responseCode == -1; attempt++) {
                    try {
                        HttpResponse response = send(method, url, params);
                        responseCode = response.getStatusLine().getStatusCode();
                        // The body is read for every answer, consuming the entity, but kept only
                        // for 200; any other status hands the callback NO_RESULT.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        if (response.getEntity() != null) {
                            response.getEntity().writeTo(out);
                        }
                        if (responseCode == HttpStatus.SC_OK) {
                            result = out.toString("UTF-8");
                        }
                    } catch (Exception e) {
                        // If the status was read before the exception, responseCode is no longer
                        // -1, so the loop ends and the callback gets that status with NO_RESULT.
                        LogManager.e(LogManager.TAG.NETWORK, "makeHttpRequest " + url + ": " + e);
                    }
                }
                // Runs on the worker thread; a caller that updates views must post to the UI
                // thread itself.
                callback.httpRequestCallback(requestCode, responseCode, result);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static HttpResponse send(int method, String url, List<NameValuePair> params) throws Exception {
        // A new client per attempt, so connections and cookies never carry over between attempts
        // or requests.
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
        HttpUriRequest request;
        if (method == METHOD_POST) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            request = post;
        } else {
            // Null or empty params add nothing; otherwise "?" or "&" is chosen by whether the URL
            // already has a query, e.g. "items?page=2" with q = "a b" gives "items?page=2&q=a+b".
            String query = params == null || params.isEmpty() ? ""
                    : (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
            request = method == METHOD_DELETE ? new HttpDelete(url + query) : new HttpGet(url + query);
        }
        return httpClient.execute(request);
    }
}
