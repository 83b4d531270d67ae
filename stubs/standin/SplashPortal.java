// Stand-in for the Wi-Fi splash portal that MerakiManager logs in through, on a captive network:
// the connection check answers 204 only to a client that has been granted access (a login page
// otherwise); the Meraki connection redirects a captive client to the splash landing page, with the
// p_splash_session cookie and the parameters Meraki hands on (app and ssid as data/portal.json
// configures the network, base_grant_url, user_continue_url, client_ip, client_mac); the splash
// page answers those parameters as JSON; the registration is kept (GET meraki/registration lists
// them) and sends the client on to the grant, which lets it through. Clients are told apart by
// their address, as a captive portal does.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SplashPortal implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The addresses of the clients that have been granted access to the network. */
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/portal/".length());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/portal/";
            InetAddress client = exchange.getRemoteAddress().getAddress();
            Map<String, String> query = AppBackend.parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("generate_204") && granted.contains(client.getHostAddress())) {
                StandInServer.send(exchange, 204, "text/plain", null);
            } else if (path.equals("generate_204") || path.equals("meraki/landing")) {
                page(exchange, "Free Wi-Fi: log in through the app to get connected.");
            } else if (path.equals("meraki/connection") && granted.contains(client.getHostAddress())) {
                page(exchange, "You are connected.");
            } else if (path.equals("meraki/connection")) {
                Map<?, ?> network = JSON.readValue(StandInServer.readData("portal.json"), Map.class);
                byte[] ip = client.getAddress();
                String mac = String.format("02:00:%02x:%02x:%02x:%02x", ip[ip.length - 4], ip[ip.length - 3],
                        ip[ip.length - 2], ip[ip.length - 1]);
                exchange.getResponseHeaders().add("Set-Cookie", "p_splash_session=" + UUID.randomUUID() + "; Path=/; HttpOnly");
                exchange.getResponseHeaders().set("Location", base + "meraki/landing?app=" + network.get("app")
                        + "&ssid=" + network.get("ssid") + "&base_grant_url=" + encode(base + "meraki/grant")
                        + "&user_continue_url=" + encode(base + path) + "&client_ip=" + client.getHostAddress()
                        + "&client_mac=" + encode(mac));
                StandInServer.send(exchange, 302, "text/html", null);
            } else if (path.startsWith("meraki/splash/") && path.split("/").length == 4) {
                Map<String, Object> splash = new LinkedHashMap<String, Object>();
                splash.put("macAddr", query.get("client_mac"));
                splash.put("ip", query.get("client_ip"));
                splash.put("ssid", Integer.parseInt(path.split("/")[3]));
                splash.put("base_grant_url", query.get("base_grant_url"));
                StandInServer.sendText(exchange, 200, JSON.writeValueAsString(splash));
            } else if (path.equals("meraki/registration") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = AppBackend.parse(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
                registrations.add(form);
                exchange.getResponseHeaders().set("Location", form.get("base_grant_url"));
                StandInServer.send(exchange, 302, "text/html", null);
            } else if (path.equals("meraki/registration")) {
                StandInServer.sendText(exchange, 200, JSON.writeValueAsString(registrations));
            } else if (path.equals("meraki/grant")) {
                granted.add(client.getHostAddress());
                page(exchange, "You are connected.");
            } else {
                StandInServer.sendText(exchange, 404, "{\"status\":\"error\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            StandInServer.sendText(exchange, 500, "{\"status\":\"error\"}");
        }
    }

    private static void page(HttpExchange exchange, String text) throws IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
