/*
 * Queues user action records in local storage through CityContentManager and uploads the pending
 * ones as a single JSON batch. storeAction only saves a record. sendPendingActions reads every
 * stored record, merges them and starts ActionSendingTask if anything is left. The instance fields
 * userId, data and actionsData are shared between sendPendingActions and the task. onPostExecute
 * deletes exactly the records that were read, so a second send must not start while one is running
 * on the same instance.
 */
package com.quadedor.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.quadedor.Quadedor;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionSender {

    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    private Context context;
    private ArrayList<String> actionsData;
    private int userId;
    private String data;

    public ActionSender(Context context) {

        this.context = context;
    }

    /**
     * This saves the record locally but does not send it. The fields are overwritten so they hold
     * the latest record.
     */
    public void storeAction(int userId, String data) {

        this.userId = userId;
        this.data = data;
        CityContentManager.insertAction(data, context);
    }

    public void sendPendingActions(int userId) {

        data = "";

        // Each stored entry is expected to be a JSON array string. Only its first object joins the
        // batch.
        actionsData = CityContentManager.getActions(context);

        JSONArray jsonArray = new JSONArray();

        for(String singleActionData: actionsData) {

            try {
                JSONArray singleActionArray = new JSONArray(singleActionData);
                jsonArray.put(singleActionArray.getJSONObject(0));
            } catch (JSONException e) {
                // A malformed entry is skipped here but stays in actionsData, so it is deleted
                // along with the rest after a successful send.
                e.printStackTrace();
            }

        }

        this.userId = userId;
        data = jsonArray.toString();

        // "[]" is the text of an empty JSONArray. If nothing is pending, or every entry failed to
        // parse, no request is made.
        if(!data.equals("[]")) {
            new ActionSendingTask().execute();
        }
    }

    private class ActionSendingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // A user id of 0 clears the payload before the request is built.
                if(userId == 0) {

                    data = null;
                }

                // These values, with latitude and longitude only when a location is known, are
                // passed to URLManager to build the request URL. The JSON batch goes in the POST
                // body.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("userId", String.valueOf(userId));
                parameters.put("appVersion", Quadedor.getBuildName());

                Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
                if(currentLocation != null) {
                    parameters.put("positionLat", String.valueOf(currentLocation.getLatitude()));
                    parameters.put("positionLng", String.valueOf(currentLocation.getLongitude()));
                }

                parameters.put("language", String.valueOf(Locale.getDefault().getLanguage()));
                parameters.put("region", String.valueOf(Locale.getDefault().getCountry()));

                String url = URLManager.getInstance().getActionSendAll(parameters);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new StringEntity(data));
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();

                // Success needs both HTTP 200 and a JSON body with status "ok". A 200 reply with
                // any other status returns false.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();

                    String responseString = out.toString();

                    JSONObject jsonResponse = new JSONObject(responseString);
                    if(jsonResponse.optString("status", "").equals("ok")) {
                        return true;
                    }
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // A non-200 reply is turned into an exception so that it takes the same path
                    // as network and JSON errors: it is logged by the catch and the method returns
                    // false.
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * After a successful send every record that was read is deleted one by one. After a
         * failure they stay stored, so the next sendPendingActions call retries the whole batch.
         */
        protected void onPostExecute(Boolean success) {

            if(success) {

                if(actionsData == null) {
                    sendPendingActions(userId);
                } else {

                    for(String singleActionData: actionsData)  {

                        CityContentManager.deleteAction(singleActionData, context);
                    }
                }
            } else {

                if(actionsData == null) {

                    CityContentManager.insertAction(data, context);
                }
            }
        }
    }
}
