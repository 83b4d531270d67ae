/*
 * Builds the app's backend, federation-profile and image requests on one shared Volley queue,
 * created when the singleton is first used. Text requests go through CustomStringRequest: its
 * params map becomes the form body of a POST, and its errors are rewrapped so error listeners
 * receive CustomVolleyError. The image part offers an asynchronous fetch, a blocking fetch for
 * background threads and a lazily built ImageLoader with a memory cache measured in bytes. Calls
 * only queue requests; listeners run later, where Volley delivers results.
 */
package com.quadedor.network;

import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quadedor.Quadedor;
import com.quadedor.database.model.FederationProfile;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.MerakiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Volley requests of the app. Every error reaches the error listeners as a
 * {@link CustomVolleyError}.
 */
public class RequestManager {

    /**
     * Set on the first getInstance call and kept for the process, so every caller shares one
     * queue.
     */
    private static RequestManager instance;

    private final RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private RequestManager() {
        // Built from the application context, so the long-lived queue doesn't keep an activity
        // alive.
        requestQueue = Volley.newRequestQueue(Quadedor.getAppContext());
    }

    /**
     * Synchronized, so simultaneous first calls can't create two queues.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /** A text request whose errors become CustomVolleyErrors, with optional form parameters. */
    static class CustomStringRequest extends StringRequest {

        /**
         * Null for GET; Volley sends no body for a null map and encodes a filled one as a
         * URL-encoded form body.
         */
        private final Map<String, String> params;

        CustomStringRequest(int method, String url, Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.params = params;
        }

        @Override
        protected Map<String, String> getParams() {
            return params;
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // Volley passes each network failure through here before delivery;
            // sendImageRequestSync depends on this when it casts the cause to the error it
            // returns.
            return new CustomVolleyError(volleyError);
        }
    }

    private void get(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        LogManager.d(LogManager.TAG.NETWORK, "GET " + url);
        requestQueue.add(new CustomStringRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    private void post(String url, Map<String, String> params, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        LogManager.d(LogManager.TAG.NETWORK, "POST " + url);
        requestQueue.add(new CustomStringRequest(Request.Method.POST, url, params, listener, errorListener));
    }

    /**
     * Pairs alternating keys and values, e.g. ("dni", "123", "udid", null) gives {dni=123, udid=};
     * null becomes empty so form encoding never meets a null. A repeated key keeps its last value,
     * and HashMap keeps no order. An odd count reads past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return params;
    }

    /* App backend */

    public void sendTutorialRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        get(URLManager.getInstance().getTutorial(), listener, errorListener);
    }

    public void sendSSIDRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        get(URLManager.getInstance().getSSIDs(), listener, errorListener);
    }

    public void sendAppsRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        get(URLManager.getInstance().getApps(), listener, errorListener);
    }

    /** Hands the user's GCM registration id to the backend; an empty one removes it. */
    public void sendPushTokenRequest(int userId, String token, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        // A null token is sent as an empty string too, through params.
        post(URLManager.getInstance().getPushToken(), params("userId", String.valueOf(userId), "token", token),
                listener, errorListener);
    }

    public void sendTermsOfUseRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        get(URLManager.getInstance().getTermsOfUse(), listener, errorListener);
    }

    /** Connected means the check address answers 204 itself, not a captive portal in between. */
    public void sendCheckConnectionRequest(final MerakiManager.ConnectionListener connectionListener) {
        // A bare Request<Integer>: only the status code matters, so the body is never decoded.
        requestQueue.add(new Request<Integer>(Request.Method.GET, URLManager.getInstance().getCheckConnection(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure, whether no network, a timeout or a status Volley treats as
                        // an error, reports not connected.
                        connectionListener.onResponse(false);
                    }
                }) {
            @Override
            protected Response<Integer> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                return Response.success(response.statusCode);
            }

            @Override
            protected void deliverResponse(Integer statusCode) {
                // Any other status that arrives as a normal response, such as 200, reports not
                // connected.
                connectionListener.onResponse(statusCode == 204);
            }
        });
    }

    public void sendVillasMedicalLocation(Location location, Response.Listener<String> listener,
                                          Response.ErrorListener errorListener) {
        // location must not be null; the coordinates go as Java's decimal text of the doubles,
        // next to the device UUID.
        post(URLManager.getInstance().getVillasMedicalLocation(),
                params("udid", Quadedor.getUUID(), "latitude", String.valueOf(location.getLatitude()),
                        "longitude", String.valueOf(location.getLongitude())), listener, errorListener);
    }

    /* Federation profile */

    public void getProfileString(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        get(URLManager.getInstance().getProfile("messages"), listener, errorListener);
    }

    public void sendProfileRequest(String dni, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        post(URLManager.getInstance().getProfile("login"), params("dni", dni, "udid", Quadedor.getUUID()),
                listener, errorListener);
    }

    public void sendProfileCodeValidateRequest(String pin, int deviceId, Response.Listener<String> listener,
                                               Response.ErrorListener errorListener) {
        // deviceId goes as decimal text, as it does in every profile call below.
        post(URLManager.getInstance().getProfile("validate"),
                params("pin", pin, "device_id", String.valueOf(deviceId)), listener, errorListener);
    }

    public void sendProfileRegisterSession(int deviceId, Response.Listener<String> listener,
                                           Response.ErrorListener errorListener) {
        post(URLManager.getInstance().getProfile("session"), params("device_id", String.valueOf(deviceId)),
                listener, errorListener);
    }

    public void sendProfileCorrectionRequest(FederationProfile profile, int deviceId,
                                             Response.Listener<String> listener,
                                             Response.ErrorListener errorListener) {
        // A null profile field is sent as an empty field rather than left out, because params maps
        // null to "".
        post(URLManager.getInstance().getProfile("correction"), params("device_id", String.valueOf(deviceId),
                "idFederado", profile.getNumber(), "nombre", profile.getName(), "apellidos", profile.getSurname(),
                "email", profile.getEmail(), "telefonoMovil", profile.getPhone(),
                "fechaNacimiento", profile.getBirthdate(), "cp", profile.getPostalCode(),
                "modalidades", profile.getModality()), listener, errorListener);
    }

    public void sendProfileSendInfoRequest(int deviceId, String recipient, String notes, String federationNumber,
                                           Response.Listener<String> listener,
                                           Response.ErrorListener errorListener) {
        // recipient, notes and federationNumber follow the same rule: null is sent as an empty
        // field.
        post(URLManager.getInstance().getProfile("info"), params("device_id", String.valueOf(deviceId),
                "email", recipient, "notes", notes, "idFederado", federationNumber), listener, errorListener);
    }

    /** Uploads the photo as multipart/form-data, field "image". */
    public void sendProfileImageModificationRequest(int deviceId, String federationNumber, final File image,
                                                    Response.Listener<String> listener,
                                                    Response.ErrorListener errorListener) {
        // The timestamp suffix makes the boundary differ between uploads; it is fixed before
        // queueing so the Content-Type header and the body use the same value.
        final String boundary = "----quadedor" + System.currentTimeMillis();
        // These become plain text parts ahead of the image, in whatever order the HashMap yields.
        final Map<String, String> fields = params("device_id", String.valueOf(deviceId),
                "idFederado", federationNumber);
        // Null params, since getBody below builds the whole body and getParams is never used for
        // it.
        requestQueue.add(new CustomStringRequest(Request.Method.POST, URLManager.getInstance().getProfile("image"),
                null, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public byte[] getBody() {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        // Each part is "--boundary", CRLF, the header line, a blank line, the
                        // value and a closing CRLF.
                        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                                + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                    // The image part always declares image/png, whatever the file holds, and takes
                    // the file's own name as filename.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\""
                            + image.getName() + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                    // The file is read whole into memory when Volley asks for the body on its
                    // network thread, not at queueing, so it must still exist until then.
                    body.write(Files.readAllBytes(image.toPath()));
                    // The final delimiter is the boundary followed by two dashes; the CRLF before
                    // it ends the image bytes.
                    body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    return body.toByteArray();
                } catch (IOException e) {
                    // A read or encoding failure is only logged, and Volley receives null as the
                    // body.
                    LogManager.e(LogManager.TAG.NETWORK, "sendProfileImageModificationRequest: " + e.getMessage());
                    return null;
                }
            }
        });
    }

    /* Images */

    private static ImageRequest imageRequest(String url, int width, int height, Response.Listener<Bitmap> listener,
                                             Response.ErrorListener errorListener) {
        // ARGB_8888 costs 4 bytes a pixel; width and height are Volley's maximum decode sizes,
        // with 0 meaning no limit on that side.
        return new ImageRequest(url, listener, width, height, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // Same wrapping as CustomStringRequest, so image failures reach listeners as
                // CustomVolleyError too.
                return new CustomVolleyError(volleyError);
            }
        };
    }

    public void sendImageRequestAsync(String url, int width, int height, Response.Listener<Bitmap> listener,
                                      Response.ErrorListener errorListener) {
        requestQueue.add(imageRequest(url, width, height, listener, errorListener));
    }

    /** Waits for the image on the calling thread, which must not be the UI thread. */
    public Response<Bitmap> sendImageRequestSync(String url, int width, int height) {
        // The future is both listener and error listener: a bitmap completes it, and an error
        // makes get throw ExecutionException wrapping that error.
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        requestQueue.add(imageRequest(url, width, height, future, future));
        try {
            // Volley delivers results on the main thread, so waiting there would block the
            // delivery that completes the future until the 30-second limit runs out.
            return Response.success(future.get(30, TimeUnit.SECONDS));
        } catch (ExecutionException e) {
            // The cause comes from parseNetworkError, so it is already a CustomVolleyError.
            return Response.error((VolleyError) e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            // Interruption and timeout are wrapped the same way, with status -1 because no answer
            // arrived.
            return Response.error(new CustomVolleyError(new VolleyError(e)));
        }
    }

    public ImageLoader getImageLoader() {
        // Built on the first call and reused, so all image views share one in-memory cache.
        if (imageLoader == null) {
            // The 4 MiB limit counts bytes through sizeOf: a 512×512 ARGB_8888 bitmap is 1 MiB, so
            // about four fit before the least recently used is evicted.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // The key is ImageLoader's cache key, which joins the URL with the requested
                    // size, so one URL loaded at two sizes takes two entries.
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
