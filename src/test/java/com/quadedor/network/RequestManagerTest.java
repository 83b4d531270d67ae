/*
 * Checks that image requests sent through the RequestManager singleton fail with a
 * CustomVolleyError that keeps the HTTP status and the response body. It also checks that a
 * refused connection gives status -1, which ProfileFragment.getMessageByError turns into the
 * connection_error string. The image helper waits by idling the main looper, where the listeners
 * are delivered.
 */
package com.quadedor.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.R;
import com.quadedor.fragment.ProfileFragment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Requests an image and returns the Bitmap or the error that was delivered on the main thread. */
    private static Object image(String url, int width, int height) throws InterruptedException {
        // A one-element array lets the anonymous listeners store the answer; whichever of
        // onResponse or onErrorResponse runs fills it.
        final Object[] answer = new Object[1];
        RequestManager.getInstance().sendImageRequestAsync(url, width, height, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                answer[0] = bitmap;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer[0] = error;
            }
        });
        // Up to 400 passes of 25 ms, about 10 seconds. On timeout it returns null, and the test's
        // cast then gives null, so getStatusCode throws.
        for (int i = 0; i < 400 && answer[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    @Test
    public void errorsCarryTheStatusAndTheBody() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // the server answered: its status, and its body as the message
        CustomVolleyError error = (CustomVolleyError) image(URLManager.getInstance().getImage2("640x360", "none.jpg"), 0, 0);
        assertEquals(404, error.getStatusCode());
        // The message is the server's JSON body, whose status field is "error".
        assertEquals("error", new JSONObject(error.getMessage()).getString("status"));

        // no answer: -1, which the app shows as a connection error
        int port;
        // The system picks a free port and the socket releases it before use, so nothing listens
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        error = (CustomVolleyError) image("http://127.0.0.1:" + port + "/app/images/full/beach.jpg", 0, 0);
        assertEquals(-1, error.getStatusCode());
        assertEquals(context.getString(R.string.connection_error), ProfileFragment.getMessageByError(context, error));
    }
}
