/*
 * Runs one webservice request as an AsyncTask. doInBackground encodes details.parameters as a form
 * body, posts it, and stores the body text in details.response. onPostExecute then passes the task
 * itself to eMMaBaseSDK's complete or failed callback on the main thread. The address is resolved
 * on first use and cached on the SDK singleton, so the package metadata is read only while no URL
 * is set.
 */
package com.solvalio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One call to the eMMa webservice: posts the request's parameters as a form and hands the answer
 * (or the failure) back to eMMaBaseSDK on the main thread. The webservice address is the one set
 * with setWebServiceURL, else the application's meta-data "com.solvalio.android.WebServiceURL".
 */
class eMMaCustomRequest extends AsyncTask<Void, Void, Boolean> {
    static final String kWebServiceURLMetaData = "com.solvalio.android.WebServiceURL";

    /**
     * Request description shared with the SDK; doInBackground writes its response field before
     * onRemoteCallComplete hands this task over.
     */
    eMMaRequestDetails details;
    /**
     * Kept with the task so that the SDK callbacks, which receive this task, have it alongside the
     * request.
     */
    Map<String, Object> userInfo;
    private Context ctx;
    /**
     * Connect and read timeout in seconds.
     */
    private int timeout;

    eMMaCustomRequest(Context ctx, eMMaRequestDetails details, Map<String, Object> userInfo, int timeout) {
        this.ctx = ctx;
        this.details = details;
        this.userInfo = userInfo;
        this.timeout = timeout;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            StringBuilder form = new StringBuilder();
            // Entries are joined with & in the map's iteration order, and both key and value are
            // URL-encoded. A null value becomes an empty one, so {a=1, b=null} encodes as a=1&b=.
            for (Map.Entry<String, String> entry : details.parameters.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(getWebServiceURL(ctx)).openConnection();
            // The timeout is given in seconds and converted to milliseconds here; 0 means no
            // timeout for HttpURLConnection.
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            // setDoOutput makes the connection send the form as a POST body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status outside 200 to 299 counts as a failure, and the body is not read.
            // Example: 404 / 100 is 4.
            if (connection.getResponseCode() / 100 != 2) {
                eMMaBaseSDK.Log("HTTP " + connection.getResponseCode() + " for " + details);
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1 at the end of the stream. The whole body is buffered
            // before decoding, so a multi-byte UTF-8 character split across two reads still
            // decodes correctly.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            details.response = body.toString("UTF-8");
            return true;
        } catch (Exception e) {
            eMMaBaseSDK.Log("Request " + details + " failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean answered) {
        if (answered) {
            eMMaBaseSDK.onRemoteCallComplete(ctx, this);
        } else {
            eMMaBaseSDK.onRemoteCallFailed(this);
        }
    }

    private static String getWebServiceURL(Context ctx) throws PackageManager.NameNotFoundException {
        eMMaBaseSDK sdk = eMMaBaseSDK.getInstance();
        // The metadata is looked up only while the SDK has no URL, and a value found there is
        // cached for later requests. A missing key leaves the URL null, so new URL(null) throws
        // and the request fails.
        if (sdk.getWebServiceURL() == null) {
            Bundle metaData = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            sdk.setWebServiceURL(metaData == null ? null : metaData.getString(kWebServiceURLMetaData));
        }
        return sdk.getWebServiceURL();
    }
}
