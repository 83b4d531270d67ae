// Stand-in for the Volley flavour's com.android.volley.ui.NetworkImageView: an ImageView that shows
// the image at a URL, loaded through an ImageLoader.
package com.android.volley.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class NetworkImageView extends ImageView {

    private String url;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads at once. Volley's view waits for layout and shows default and error images.
     */
    public void setImageUrl(final String url, ImageLoader imageLoader) {
        this.url = url;
        imageLoader.get(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // A later setImageUrl wins over an answer that arrives late
                if (url.equals(NetworkImageView.this.url)) {
                    setImageBitmap(bitmap);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
