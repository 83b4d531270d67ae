// Stand-in for the project's servers (the app backend, the MOCA cloud, the eMMa backend, the Wi-Fi
// splash portal): one small HTTP server on 127.0.0.1, each backend under its own path prefix,
// answering from the data files in stubs/standin/data and from what clients sent it.
// The app and the SDKs reach it through settings (string resources, manifest meta-data).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The port that the settings in src/main/res and the manifest name. */
    public static final int PORT = 18089;

    /** Where the data files live, relative to the project's root (the working directory of runs and tests). */
    public static final File DATA = new File("stubs/standin/data");

    private static HttpServer server;

    private StandInServer() {
    }

    /** Where the running server is kept: Robolectric loads this class anew in each sandbox of one JVM. */
    private static final String RUNNING = "standin.server";

    /** Starts the server once in this JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null || System.getProperties().get(RUNNING) != null) {
            return;
        }
        // another run on this machine may hold the port for a while
        for (int tries = 1; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
        Map<String, HttpHandler> backends = new LinkedHashMap<String, HttpHandler>();
        // each backend registers its prefix here

        // the app backend
        backends.put("/app/", new AppBackend());

        // the MOCA cloud
        backends.put("/moca/", new MocaCloud());

        // the eMMa backend
        backends.put("/emma/", new EmmaBackend());

        // the Wi-Fi splash portal
        backends.put("/portal/", new SplashPortal());

        for (Map.Entry<String, HttpHandler> backend : backends.entrySet()) {
            server.createContext(backend.getKey(), backend.getValue());
        }
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        server = null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    // helpers shared by the backends

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readData(String name) throws IOException {
        return Files.readAllBytes(new File(DATA, name).toPath());
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    public static void sendText(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
