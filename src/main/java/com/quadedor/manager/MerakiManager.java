/*
 * Runs the flow that gets the device through a Wi-Fi splash portal. A list of SSID names is
 * fetched from the server and cached in shared preferences. When that list is non-empty, onResume
 * registers a connectivity receiver, and joining a listed network notifies the availability
 * listener, shows a one-time dialog and checks connectivity. The connect flow checks connectivity
 * first; if that fails, MACRequest follows portal redirects, captures the session cookie and
 * fetches client details, and MACRegistrationRequest then posts them and reports the outcome in a
 * dialog. The context, SSID, cookie, listeners and dialog are static and shared, so getInstance
 * must set the context and onResume/onPause must be called as a pair.
 */
package com.quadedor.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.R;
import com.quadedor.Quadedor;
import com.quadedor.network.RequestManager;
import com.quadedor.network.URLManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerakiManager
{
    /**
     * Lazily created single instance, returned by getInstance.
     */
    private static MerakiManager INSTANCE = null;
    /**
     * SSID holds the last matched network name with its quotes removed and feeds the first
     * dialog's text. MERAKI_COOKIE caches the splash session cookie in memory and mirrors the copy
     * kept in preferences.
     */
    private static String SSID, MERAKI_COOKIE;
    /**
     * Replaced on every getInstance call, so dialogs and string lookups use the most recent
     * caller's context. showFirstDialog casts it to Activity.
     */
    private static Context context;
    /**
     * Only the first-run dialog is kept here. showDialog builds its own local dialog.
     */
    private static AppCompatDialog alert;
    /**
     * Both listeners are set in onResume and cleared in onPause. Callbacks that arrive after a
     * pause find them null.
     */
    private static MerakiAvailability merakiListener;
    private static MerakiConnectionProgress merakiConnectionListener;
    /**
     * onPause unregisters only when this flag is set, because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Reads the NetworkInfo extra carried by the connectivity broadcast. A missing
                // extras bundle raises NullPointerException, which the catch below handles.
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");
                assert networkInfo != null;
                // Only a connected Wi-Fi network is checked against the list. Mobile data and
                // disconnections both report unavailable.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    ArrayList<String> SSIDs = getSSIDs();
                    // getSSID returns the name wrapped in quotes, so "\"Lobby\"" becomes Lobby
                    // before it is compared with the cached names.
                    SSID = wifiInfo.getSSID().replace("\"", "");

                    // ArrayList.contains uses String.equals, so the match is exact and
                    // case-sensitive.
                    if (SSIDs.contains(SSID))
                    {
                        onConnectedToCorrectWifi();
                    }
                    else
                    {
                        merakiListener.onMerakiWifiUnavailable();
                    }
                }
                else
                {
                    merakiListener.onMerakiWifiUnavailable();
                }
            }
            catch (NullPointerException e)
            {
                // The NullPointerException may have come from a null listener, so it is checked
                // before this call.
                if (merakiListener != null)
                {
                    merakiListener.onMerakiWifiUnavailable();
                }
                e.printStackTrace();
            }
        }

    };

    /**
     * The context is overwritten even when the instance already exists, so call this before any
     * method that shows a dialog.
     */
    public static MerakiManager getInstance(Context context)
    {
        if (INSTANCE == null)
        {
            INSTANCE = new MerakiManager();
        }
        MerakiManager.context = context;
        return INSTANCE;
    }

    private MerakiManager()
    {
        // On first creation the static cookie is still null, so getCookie falls back to the value
        // saved in preferences.
        MERAKI_COOKIE = getCookie();
    }

    private boolean isMerakiServiceAvailable()
    {
        // Availability only means the cached SSID list has at least one entry. Before requestSSIDs
        // succeeds, the list is empty and onResume registers nothing.
        return getSSIDs().size() > 0;
    }

    public void onConnectWifiButton()
    {
        // When the check reports connected, only the already-connected dialog appears. Otherwise
        // the portal flow begins with MACRequest.
        RequestManager.getInstance().sendCheckConnectionRequest(new ConnectionListener()
        {
            @Override
            public void onResponse(boolean isConnected)
            {
                if (isConnected)
                {
                    showDialog(DIALOGMESSAGE.ALREADY_CONNECTED);
                }
                else
                {
                    new MACRequest().execute();
                }
            }
        });

        // This runs as soon as the check is issued, before its response arrives.
        if (merakiConnectionListener != null)
        {
            merakiConnectionListener.onStartConnection();
        }
    }

    public void requestSSIDs()
    {
        RequestManager.getInstance().sendSSIDRequest(new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // The response must be a JSON object with an "ssids" array. On a parse error
                    // the previously cached list stays as it was.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("ssids");
                    // Stored as JSON text so that getSSIDs can parse it again later.
                    SharedPreferencesManager.getInstance().setSSIDs(jsonArray.toString());
                }
                catch (JSONException | NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network errors are only logged, and the old cached list is kept.
                LogManager.e(LogManager.TAG.MERAKI, "requestSSIDs");
            }
        });
    }

    public void onResume(@NonNull Context context, @Nullable MerakiAvailability merakiAvailabilityListener, @Nullable MerakiConnectionProgress merakiConnectionListener)
    {
        // Both listeners are replaced even when the new values are null.
        MerakiManager.merakiListener = merakiAvailabilityListener;
        MerakiManager.merakiConnectionListener = merakiConnectionListener;
        // An SSID list fetched after this point takes effect only at the next onResume.
        if (isMerakiServiceAvailable())
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(connectionBroadcastReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    public void onPause(@NonNull Context context)
    {
        if (receiverRegistered)
        {
            context.unregisterReceiver(connectionBroadcastReceiver);
            receiverRegistered = false;
        }
        // Clearing the listeners keeps late network callbacks from reaching a paused screen.
        // showDialog and the receiver's catch allow for null.
        merakiListener = null;
        merakiConnectionListener = null;
    }

    private void onConnectedToCorrectWifi()
    {
        // Order: report availability, show the one-time dialog, then check connectivity and report
        // it through onFinisConnection.
        merakiListener.onMerakiWifiAvailable();
        showFirstDialog();
        RequestManager.getInstance().sendCheckConnectionRequest(new ConnectionListener()
        {
            @Override
            public void onResponse(boolean isConnected)
            {
                // The connection listener may already be cleared by onPause, and the resulting
                // NullPointerException is ignored.
                try
                {
                    if (isConnected)
                    {
                        merakiConnectionListener.onFinisConnection(true);
                    }
                    else
                    {
                        merakiConnectionListener.onFinisConnection(false);
                    }
                }
                catch (NullPointerException e)
                {
                }
            }
        });
    }

    /**
     * Parses the cached JSON array into names, so "[\"A\",\"B\"]" becomes [A, B]. Unparseable data
     * returns an empty list.
     */
    private ArrayList<String> getSSIDs()
    {
        ArrayList<String> SSIDList = new ArrayList<>();
        try
        {
            String data = SharedPreferencesManager.getInstance().getSSIDs();
            JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                SSIDList.add(jsonArray.getString(i));
            }
        }
        catch (JSONException e)
        {
            LogManager.i(LogManager.TAG.MERAKI, "SSIDs no disponibles");
        }

        return SSIDList;
    }

    /**
     * The cookie is written to memory and to preferences, so a later process finds it through
     * getCookie.
     */
    private void setCookie(String cookie)
    {
        MERAKI_COOKIE = cookie;
        SharedPreferencesManager.getInstance().setMerakiCookie(cookie);
    }


    private String getCookie()
    {
        // The in-memory copy takes priority; preferences are read only when it is null.
        return MERAKI_COOKIE != null ? MERAKI_COOKIE : SharedPreferencesManager.getInstance().getMerakiCookie();
    }

    /**
     * Posts the client's MAC, IP, SSID number and UUID to the registration URL, then follows a
     * redirect with a GET that sends the session cookie.
     */
    class MACRegistrationRequest extends AsyncTask<Void, Void, Void>
    {

        String macAddr, ip;
        int ssid;
        String baseGrantURL;

        public MACRegistrationRequest(String macAddr, String ip, int ssid, String baseGrantURL)
        {
            super();
            this.macAddr = macAddr;
            this.ip = ip;
            this.ssid = ssid;
            this.baseGrantURL = baseGrantURL;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Runs on the main thread whether or not the request succeeded, and bases the dialog
            // on a new connectivity check.
            RequestManager.getInstance().sendCheckConnectionRequest(new ConnectionListener()
            {
                @Override
                public void onResponse(boolean isConnected)
                {
                    showDialog(isConnected ? DIALOGMESSAGE.CONNECTED : DIALOGMESSAGE.NO_CONNECTED);
                }
            });
        }

        @Override
        protected Void doInBackground(final Void... args)
        {
            try
            {
                // LinkedHashMap keeps the form fields in insertion order.
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("appbundle_merakiuser[macAddr]", macAddr);
                data.put("appbundle_merakiuser[ip]", ip);
                data.put("appbundle_merakiuser[ssid]", String.valueOf(ssid));
                data.put("appbundle_merakiuser[uuid]", Quadedor.getUUID());
                data.put("base_grant_url", baseGrantURL);
                StringBuilder postData = new StringBuilder();
                // Builds an application/x-www-form-urlencoded body with pairs joined by '&'. For
                // example, URLEncoder turns the first key into appbundle_merakiuser%5BmacAddr%5D.
                for (Map.Entry<String, Object> param : data.entrySet())
                {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // Content-Length is taken from the UTF-8 bytes, so it counts bytes rather than
                // characters.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                StringBuilder result;

                String baseUrl = URLManager.getInstance().getMerakiReistration();
                // A responseCode of 0 marks the first pass, which sends the POST.
                int responseCode = 0, redirectCount = 0;
                do
                {
                    result = new StringBuilder();
                    URL url = new URL(baseUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Later passes request the redirect target with GET and send the cached
                    // session cookie.
                    if (responseCode != 0)
                    {
                        conn.setRequestMethod("GET");
                        getCookie();
                        conn.setRequestProperty("Cookie", getCookie());
                    }
                    else
                    {
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                        conn.setDoOutput(true);
                        conn.getOutputStream().write(postDataBytes);
                    }

                    // getInputStream throws an IOException for error status codes, which ends the
                    // loop through the catch below.
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String redirectURL = conn.getHeaderField("Location");
                    responseCode = conn.getResponseCode();
                    conn.disconnect();
                    // The Location header becomes the URL for the next pass.
                    baseUrl = redirectURL;
                    // redirectCount stops the loop after the second request. For example, a POST
                    // answered with 302 leads to one GET, and then the count reaches 2.
                    redirectCount++;
                } while (redirectCount < 2 && responseCode >= 300 && responseCode < 400);
            }
            catch (UnsupportedEncodingException e)
            {
                LogManager.e(LogManager.TAG.MERAKI, "UnsupportedEncodingException: " + e.getMessage());
                e.printStackTrace();
            }
            catch (MalformedURLException e)
            {
                LogManager.e(LogManager.TAG.MERAKI, "MalformedURLException: " + e.getMessage());
                e.printStackTrace();
            }
            catch (ProtocolException e)
            {
                LogManager.e(LogManager.TAG.MERAKI, "ProtocolException: " + e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                LogManager.e(LogManager.TAG.MERAKI, "IOException: " + e.getMessage());
                e.printStackTrace();
            }

            // Failures are only logged, and onPostExecute still performs the connectivity check.
            return null;
        }
    }

    class MACRequest extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... args)
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                StringBuilder result;

                int responseCode, redirectCount = 0;
                URL url;
                String baseUrl = URLManager.getInstance().getMerakiConnection();
                do
                {
                    result = new StringBuilder();
                    url = new URL(baseUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Automatic redirects are off, so every hop's Location and cookie headers can
                    // be read here.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("GET");
                    String redirectURL = conn.getHeaderField("Location");
                    responseCode = conn.getResponseCode();
                    redirectCount++;


                    /* Received our cookie */
                    String firstCookie = conn.getHeaderField(context.getString(R.string.quadedor_meraki_cookie_response_key));
                    // The header name comes from a string resource. A value such as
                    // "p_splash_session=abc; path=/" is split on "; ", and the
                    // "p_splash_session=abc" part is saved. If several parts match, the last one
                    // wins.
                    if (firstCookie != null && firstCookie.length() > 0 && firstCookie.contains("p_splash_session"))
                    {
                        String[] split = firstCookie.split("; ");
                        for (String s : split)
                        {
                            if (s.startsWith("p_splash_session")) setCookie(s);
                        }
                    }

                    // The URL of the current hop is kept, so after the loop it holds the final
                    // page whose query carries the portal parameters.
                    url = conn.getURL();
                    conn.disconnect();
                    baseUrl = redirectURL;
                } while (redirectCount < 10 && responseCode >= 300 && responseCode < 400);

                // Only a final 2xx response is parsed. Any other status returns an empty string,
                // which onPostExecute treats as a failure.
                if (responseCode >= 200 && responseCode < 300)
                {
                    Map<String, String> query_pairs = new LinkedHashMap<>();
                    String query = url.getQuery();

                    String[] pairs = query.split("&");
                    for (String pair : pairs)
                    {
                        int idx = pair.indexOf("=");
                        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                                URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                    }

                    result = new StringBuilder();
                    // Builds the splash URL from the resource base plus
                    // "meraki/splash/{app}/{ssid}" and the remaining parameters. The values are
                    // inserted decoded and are not encoded again, and a missing key is inserted as
                    // "null".
                    baseUrl = context.getString(R.string.app_wifi_portal_url) + "meraki/splash/" +
                            query_pairs.get("app") + "/" +
                            query_pairs.get("ssid") + "?base_grant_url=" +
                            query_pairs.get("base_grant_url") +
                            "&user_continue_url=" +
                            query_pairs.get("user_continue_url") +
                            "&client_ip=" +
                            query_pairs.get("client_ip") +
                            "&client_mac=" +
                            query_pairs.get("client_mac");

                    url = new URL(baseUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Asks for a JSON response, which onPostExecute parses.
                    urlConnection.setRequestProperty("Accept", "application/json");

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String redirectURL = urlConnection.getHeaderField("Location");
                    responseCode = urlConnection.getResponseCode();
                    try
                    {
                        String line;
                        // Lines are appended without separators, which leaves the JSON content
                        // unchanged.
                        while ((line = reader.readLine()) != null)
                        {
                            sb.append(line);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    url = urlConnection.getURL();
                    urlConnection.disconnect();
                }

            }
            catch (Exception e)
            {
                // Any failure returns whatever has been collected in sb, possibly nothing.
                e.printStackTrace();
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            try
            {
                // Expects JSON such as {"macAddr":"..","ip":"..","ssid":3,"base_grant_url":".."}.
                // An empty or partial body throws JSONException and goes to the fallback below.
                JSONObject object = new JSONObject(result);
                String macAddr = object.getString("macAddr");
                String ip = object.getString("ip");
                int ssid = object.getInt("ssid");
                String base_grant_url = object.getString("base_grant_url");

                new MACRegistrationRequest(macAddr, ip, ssid, base_grant_url).execute();
            }
            catch (JSONException e)
            {
                // Without usable client details, registration is skipped, but a connectivity check
                // still decides which result dialog appears.
                RequestManager.getInstance().sendCheckConnectionRequest(new ConnectionListener()
                {
                    @Override
                    public void onResponse(boolean isConnected)
                    {
                        showDialog(isConnected ? DIALOGMESSAGE.CONNECTED : DIALOGMESSAGE.NO_CONNECTED);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    public void showFirstDialog()
    {
        // The persisted flag keeps this dialog from appearing again once the user has tapped the
        // description or the neutral button.
        if (!SharedPreferencesManager.getInstance().isMerakiDialogShown())
        {
            LayoutInflater inflater = ((Activity) MerakiManager.context).getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_meraki_first, null);
            ((TextView) dialogLayout.findViewById(R.id.textViewDialogMerakiFirstDescription)).setText(context.getString(R.string.quadedor_meraki_dialog_find, SSID));

            // Tapping the description marks the dialog as shown, closes it and starts the same
            // flow as the connect button.
            dialogLayout.findViewById(R.id.textViewDialogMerakiFirstDescription).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SharedPreferencesManager.getInstance().setMerakiDialogShown(true);
                    alert.dismiss();
                    onConnectWifiButton();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setView(dialogLayout);
            // The neutral button only records the flag. The builder's default behaviour closes the
            // dialog.
            builder.setNeutralButton(R.string.quadedor_meraki_dialog_understood, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    SharedPreferencesManager.getInstance().setMerakiDialogShown(true);
                }
            });
            // Prevents a second copy from opening while one is already visible.
            if (alert == null || !alert.isShowing())
            {
                alert = builder.create();
                alert.show();
            }
        }
    }

    public void showDialog(DIALOGMESSAGE dialogmessage)
    {
        if (merakiConnectionListener != null)
        {
            // The listener receives true for CONNECTED or ALREADY_CONNECTED. It is notified even
            // when the dialog is skipped below.
            merakiConnectionListener.onFinisConnection(dialogmessage == DIALOGMESSAGE.CONNECTED || dialogmessage == DIALOGMESSAGE.ALREADY_CONNECTED);
        }

        String message;

        if (dialogmessage == DIALOGMESSAGE.CONNECTED)
        {
            message = context.getString(R.string.quadedor_meraki_dialog_text_connected);
        }
        else if (dialogmessage == DIALOGMESSAGE.ALREADY_CONNECTED)
        {
            message = context.getString(R.string.quadedor_meraki_dialog_text_already_connected);
        }
        else
        {
            message = context.getString(R.string.quadedor_meraki_dialog_text_no_connected);
        }

        // No dialog is shown over a finishing activity. A context that is not an Activity goes
        // ahead.
        if (context instanceof Activity && ((Activity) context).isFinishing())
        {
            return;
        }

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.quadedor_meraki_dialog_title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        // This local dialog shadows the static alert field and is not stored.
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    public interface ConnectionListener
    {
        /**
         * Callback through which RequestManager's connectivity checks report their result.
         */
        void onResponse(@NonNull boolean isConnected);
    }

    /**
     * NO_CONNECTED also serves as showDialog's default branch.
     */
    private enum DIALOGMESSAGE
    {
        CONNECTED,
        NO_CONNECTED,
        ALREADY_CONNECTED
    }

    public interface MerakiAvailability
    {
        /**
         * Called when a connectivity broadcast matches a cached SSID. onMerakiWifiUnavailable
         * covers any other network state.
         */
        void onMerakiWifiAvailable();

        void onMerakiWifiUnavailable();
    }

    public interface MerakiConnectionProgress
    {
        /**
         * onStartConnection fires when the connect flow starts, and onFinisConnection reports its
         * result.
         */
        void onStartConnection();

        void onFinisConnection(@NonNull boolean isConnected);
    }
}
