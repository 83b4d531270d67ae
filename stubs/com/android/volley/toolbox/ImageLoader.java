// Stand-in for the Volley flavour's com.android.volley.toolbox.ImageLoader: loads images through a
// request queue, answering from its cache when it can.
package com.android.volley.toolbox;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

public class ImageLoader {

    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    private final RequestQueue queue;
    private final ImageCache cache;

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    /** Delivers the image for the URL to the listener, from the cache or the network. */
    public void get(final String url, final Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        Bitmap cached = cache.getBitmap(url);
        if (cached != null) {
            listener.onResponse(cached);
            return;
        }
        // Each uncached call sends its own request here. Volley merges requests for the same URL.
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                cache.putBitmap(url, bitmap);
                listener.onResponse(bitmap);
            }
        }, 0, 0, Bitmap.Config.RGB_565, errorListener));
    }
}
