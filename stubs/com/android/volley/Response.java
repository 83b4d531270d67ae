// Stand-in for the Volley flavour's com.android.volley.Response (the volley library with the
// .error and .ui packages is not served): the parsed result of a request, or its error.
package com.android.volley;

import com.android.volley.error.VolleyError;

public class Response<T> {

    /** Called with the parsed response of a successful request. */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /** Called with the error of a failed request. */
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;

    public final VolleyError error;

    private Response(T result, VolleyError error) {
        this.result = result;
        this.error = error;
    }

    /**
     * This takes no cache entry, unlike Volley's success(result, cacheEntry).
     */
    public static <T> Response<T> success(T result) {
        return new Response<T>(result, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
