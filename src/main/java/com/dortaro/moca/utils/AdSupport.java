/*
 * Fetches the advertising id on a background thread and reports it on the main thread through the
 * given callback, turning any failure into a ServiceNotAvailable error.
 */
package com.dortaro.moca.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising identifier from Google Play services off the main thread.
 */
public class AdSupport {

    public static void getAdvertisingIdentifier(final Context ctx, final MOCACallback<String> callback) {
        // AsyncTask expects to be created and started on the main thread, so callers should invoke
        // this method from there.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    // Returns null when the user limits ad tracking; that null reaches success as
                    // the id, not as a failure.
                    return info.isLimitAdTrackingEnabled() ? null : info.getId();
                } catch (Throwable t) {
                    // Errors are returned, not thrown, so onPostExecute can tell them apart from
                    // the id by their type.
                    return t;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Throwable) {
                    MLog.d("Advertising id not available: %s", result);
                    callback.failure(new MOCAException(MOCAException.ErrorCode.ServiceNotAvailable,
                            "Advertising id not available"));
                } else {
                    callback.success((String) result);
                }
            }
        }.execute();
    }
}
