/*
 * Builds every cloud call from the same parts. send() hashes the payload into a header token and
 * attaches the bytes, request() runs the call on a fresh client and always shuts that client down,
 * and check() turns status classes into MOCAExceptions. The entity saves and the sync run inside a
 * CloudTask, which moves both the result and any exception from the background thread to the
 * callback. Event upload instead blocks the caller and returns the status class without throwing.
 * Proximity data arrives as JSON, while uploads are packed.
 */
package com.dortaro.moca.cloud;

import android.os.AsyncTask;

import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.core.User;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.PropertyCodec;
import com.dortaro.moca.utils.Strings;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the MOCA cloud: event upload, entity save and proximity data sync (see URLs).
 * Payloads are msgpack; uploadEvents blocks, the others run in the background and call back on
 * the main thread.
 */
public class Cloud {

    /**
     * Created lazily on the first get(); get() is synchronized, so concurrent first calls still
     * share one object.
     */
    private static Cloud TheCloud;

    public static synchronized Cloud get() {
        if (TheCloud == null) {
            TheCloud = new Cloud();
        }
        return TheCloud;
    }

    /**
     * A new client is built for each request. The same timeout constant limits both the connect
     * and the wait for data.
     */
    private HttpClient newClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTPs.CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTPs.CONNECTION_TIMEOUT_MS);
        return new DefaultHttpClient(params);
    }

    /**
     * This blocks the calling thread. All events go out as one packed array of their value maps.
     * An error status is returned rather than thrown, so the caller decides whether to retry.
     */
    public HTTPs.StatusCode uploadEvents(List<Event> events) throws IOException {
        List<Object> records = new ArrayList<Object>(events.size());
        for (Event e : events) {
            records.add(e.serialize().asValueMap());
        }
        return HTTPs.getStatusCode(send(new HttpPost(URLs.postEventsURL()), PropertyCodec.pack(records)));
    }

    /**
     * The callback gets the instance object itself, not the id string that putEntity reports.
     */
    public void uploadInstance(final Instance instance, final MOCACallback<MOCAInstance> callback) {
        putEntity(instance.getId(), instance.serialize(), new MOCACallback<Object>() {
            @Override
            public void success(Object result) {
                callback.success(instance);
            }

            @Override
            public void failure(MOCAException error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The callback gets the user object itself, not the id string that putEntity reports.
     */
    public void uploadUser(final User user, final MOCACallback<MOCAUser> callback) {
        putEntity(user.getId(), user.serialize(), new MOCACallback<Object>() {
            @Override
            public void success(Object result) {
                callback.success(user);
            }

            @Override
            public void failure(MOCAException error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Calls back success(null) when the cloud reports no changes since the given digest.
     */
    public void sync(final String digest, final MOCACallback<ProximityData> callback) {
        new CloudTask<ProximityData>(callback) {
            @Override
            ProximityData call() throws Exception {
                HttpGet get = new HttpGet(URLs.getProximityDataURL(digest));
                // This GET sends no body, so it gets the MOCA headers without a payload token.
                HTTPs.setMOCAHeaders(get);
                // A one-element array serves as an out-parameter, so request() can hand back the
                // body along with the status.
                String[] body = new String[1];
                int status = request(get, body);
                HTTPs.StatusCode code = HTTPs.getStatusCode(status);
                // A not-modified reply is checked before check(), which would otherwise treat it
                // as a refusal. It becomes success(null).
                if (code == HTTPs.StatusCode.SuccessNotModified) {
                    return null;
                }
                check(code, status);
                return new ProximityData(new JSONObject(body[0]));
            }
        }.execute();
    }

    /**
     * The entity's value map is packed and PUT to the URL built from its id. On success the id
     * becomes the result.
     */
    private void putEntity(final String id, final PropertyContainer entity, MOCACallback<Object> callback) {
        new CloudTask<Object>(callback) {
            @Override
            Object call() throws Exception {
                int status = send(new HttpPut(URLs.putEntityURL(id)), PropertyCodec.pack(entity.asValueMap()));
                check(HTTPs.getStatusCode(status), status);
                return id;
            }
        }.execute();
    }

    private int send(HttpEntityEnclosingRequestBase request, byte[] payload) throws IOException {
        // The token is computed over exactly the bytes set as the entity below.
        HTTPs.setMOCAHeaders(request, payloadToken(payload));
        request.setEntity(new ByteArrayEntity(payload));
        return request(request, null);
    }

    /**
     * Runs the request on its own client; the reply's body goes to body[0] when asked for.
     */
    private int request(HttpUriRequest request, String[] body) throws IOException {
        HttpClient client = newClient();
        try {
            HttpResponse r = client.execute(request);
            if (r.getEntity() != null) {
                if (body != null) {
                    // The body is read as UTF-8 text only when the caller passed a holder for it.
                    body[0] = EntityUtils.toString(r.getEntity(), "UTF-8");
                } else {
                    // An unwanted body is consumed so the connection can be released before
                    // shutdown.
                    r.getEntity().consumeContent();
                }
            }
            return r.getStatusLine().getStatusCode();
        } finally {
            // This runs even when execute throws, so no client is left open.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * ErrorAndRetry becomes ServerError. Every other class except Success becomes ClientError,
     * including SuccessNotModified when it reaches this method.
     */
    private static void check(HTTPs.StatusCode code, int status) {
        if (code == HTTPs.StatusCode.ErrorAndRetry) {
            throw new MOCAException(MOCAException.ErrorCode.ServerError, "MOCA cloud error, HTTP " + status);
        } else if (code != HTTPs.StatusCode.Success) {
            throw new MOCAException(MOCAException.ErrorCode.ClientError, "MOCA cloud refused the request, HTTP " + status);
        }
    }

    /**
     * SHA-256 digest of the payload, in base64.
     */
    private static String payloadToken(byte[] payload) {
        try {
            return Strings.toBase64(MessageDigest.getInstance("SHA-256").digest(payload));
        } catch (Exception e) {
            // If SHA-256 is unavailable, the token is null and send() still goes ahead.
            return null;
        }
    }

    /**
     * The result type is Object so that one value can carry either the result or a MOCAException
     * from doInBackground to onPostExecute.
     */
    private abstract static class CloudTask<T> extends AsyncTask<Void, Void, Object> {
        private final MOCACallback<T> _callback;

        CloudTask(MOCACallback<T> callback) {
            _callback = callback;
        }

        abstract T call() throws Exception;

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return call();
            } catch (MOCAException e) {
                // MOCAExceptions, such as those from check(), pass through unchanged and keep
                // their error code.
                return e;
            } catch (Exception e) {
                MLog.e("MOCA cloud request failed", e);
                // Any other exception, whether I/O, JSON or runtime, is logged and wrapped as a
                // ServerError with the original as its cause.
                return new MOCAException(MOCAException.ErrorCode.ServerError, e.getMessage(), e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            // AsyncTask runs this on the main thread, so callbacks always fire there. A null
            // result, as from a not-modified sync, counts as success.
            if (result instanceof MOCAException) {
                _callback.failure((MOCAException) result);
            } else {
                _callback.success((T) result);
            }
        }
    }
}
