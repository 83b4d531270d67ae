/*
 * Exercises HttpRequester.makeHttpRequest against StandInServer with a POST form to the backend's
 * user/add, a GET to a path the server doesn't serve, and a GET to a port where nothing listens.
 * The request helper collects the callback's three arguments into one list. Each test can then
 * check that the request code comes back unchanged, next to the status and the body.
 */
package com.quadedor.network;

import android.app.Application;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// HttpRequester needs no Application of its own
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequesterTest {

    /**
     * Base of the backend paths; tests append service names such as "user/add".
     */
    private static final String BACKEND = StandInServer.baseUrl() + "/app/";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Runs one request and returns what the callback got: requestCode, responseCode, data. */
    private static List<Object> request(int method, String url, List<NameValuePair> params) throws Exception {
        // Capacity 1, since one request gives one callback; a second add to the full queue would
        // throw IllegalStateException.
        final BlockingQueue<List<Object>> answers = new ArrayBlockingQueue<>(1);
        // The 7 passed below is the request code that each answer is checked against at index 0.
        new HttpRequester().makeHttpRequest(method, url, params, new HttpCallback() {
            @Override
            public void httpRequestCallback(int requestCode, int responseCode, String data) {
                answers.add(Arrays.<Object>asList(requestCode, responseCode, data));
            }
        }, 7, 0);
        // Blocks for up to 20 seconds; poll returns null on timeout, which the next assertion
        // reports as "no callback".
        List<Object> answer = answers.poll(20, TimeUnit.SECONDS);
        assertTrue("no callback", answer != null);
        return answer;
    }

    @Test
    public void postSendsTheFormAndHandsOnTheBody() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("udid", "device-a"));
        params.add(new BasicNameValuePair("deviceType", "android"));
        List<Object> answer = request(HttpRequester.METHOD_POST, BACKEND + "user/add", params);
        assertEquals(7, answer.get(0));
        assertEquals(200, answer.get(1));
        // The userId may be any run of digits; only the shape of the JSON body is fixed.
        assertTrue((String) answer.get(2), ((String) answer.get(2)).matches("\\{\"status\":\"ok\",\"content\":\\{\"userId\":\"\\d+\"}}"));
    }

    @Test
    public void failuresHandOnNoResult() throws Exception {
        // an answer other than 200 keeps its status
        List<Object> answer = request(HttpRequester.METHOD_GET, BACKEND + "no/such/service", new ArrayList<NameValuePair>());
        // A 404 still reports its status, but the data handed on is HttpRequester.NO_RESULT rather
        // than the server's body.
        assertEquals(Arrays.<Object>asList(7, 404, HttpRequester.NO_RESULT), answer);

        // no answer at all: nothing listens on a port just freed
        int port;
        // Binding to port 0 lets the system pick a free port; try-with-resources closes the
        // socket, so by the time of the request the port is free and unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        answer = request(HttpRequester.METHOD_GET, "http://127.0.0.1:" + port + "/app/tutorial", new ArrayList<NameValuePair>());
        // With no connection there is no status, so the callback gets -1 as its responseCode.
        assertEquals(Arrays.<Object>asList(7, -1, HttpRequester.NO_RESULT), answer);
    }
}
