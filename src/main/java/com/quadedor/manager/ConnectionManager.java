/*
 * Reports whether the device has a connected active network, asking the system connectivity
 * service through the application context.
 */
package com.quadedor.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadedor.Quadedor;

/**
 * Network state of the device.
 */
public class ConnectionManager {

    public static boolean hasInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Quadedor.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // When no network is active the service gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
