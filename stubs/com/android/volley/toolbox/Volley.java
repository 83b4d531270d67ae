// Stand-in for the Volley flavour's com.android.volley.toolbox.Volley: makes a request queue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    public static RequestQueue newRequestQueue(Context context) {
        // The context is ignored. Volley's version builds a disk cache there.
        return new RequestQueue();
    }
}
