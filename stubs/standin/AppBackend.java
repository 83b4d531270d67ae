// Stand-in for the app's own backend (com.quadedor's content server): user registration, the content
// version check and its offline package, the content difference since a date, tutorial, Wi-Fi SSIDs,
// terms of use, events, images by size and name, table bookings, pending actions and the medical
// emergency's location. It answers from data/content.json (the sync document the app's ContentParser
// reads), data/app.json and data/images/, and from what clients sent (users it registered, bookings it
// stored, actions and locations it received).
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class AppBackend implements HttpHandler {

    /**
     * The system property naming where the data files are read from; a test may point it at a copy
     * that it edits (a property, as Robolectric loads this class anew in each sandbox).
     */
    public static final String DATA_PROPERTY = "standin.app.data";

    private static final String[] LISTS = {"languages", "keywords", "categories", "itineraries", "points"};
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Every pending-actions upload received: its query parameters plus "actions", the posted body; GET actions lists them. */
    private final List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
    /** Every medical emergency location received (udid, latitude, longitude); GET villasmedical/location lists them. */
    private final List<Map<String, String>> medicalLocations = new ArrayList<Map<String, String>>();

    private final Map<String, Integer> users = new HashMap<String, Integer>();
    /** Bookings by id: the fields they were sent with, plus "state" (0 pending). */
    private final Map<String, Map<String, Object>> bookings = new LinkedHashMap<String, Map<String, Object>>();
    private int lastBookingId;
    /** Each content document served, by the date ("yyyy-MM-dd HH:mm:ss", UTC) it was first seen. */
    private final TreeMap<String, Map<String, Object>> snapshots = new TreeMap<String, Map<String, Object>>();
    private String lastContent;

    private static File data() {
        return new File(System.getProperty(DATA_PROPERTY, StandInServer.DATA.getPath()));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/app/".length());
            String[] parts = path.split("/");
            byte[] body = StandInServer.readBody(exchange);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app/";
            if (path.contains("..")) {
                StandInServer.sendText(exchange, 404, "{\"status\":\"error\"}");
            } else if (path.equals("user/add")) {
                userAdd(exchange, params);
            } else if (parts[0].equals("version") && parts.length == 3) {
                version(exchange, parts[1], parts[2], base);
            } else if (parts[0].equals("package") && parts.length == 3) {
                contentPackage(exchange, parts[1], parts[2]);
            } else if (path.equals("content/difference")) {
                difference(exchange, params.get("date"));
            } else if (path.equals("tutorial") || path.equals("ssids") || path.equals("terms")
                    || path.equals("events")) {
                appData(exchange, path, base + "images/");
            } else if (parts[0].equals("images") && parts.length == 3) {
                image(exchange, parts[1], parts[2]);
            } else if (path.equals("actions") && exchange.getRequestMethod().equals("GET")) {
                StandInServer.sendText(exchange, 200, JSON.writeValueAsString(actions));
            } else if (path.equals("actions")) {
                Map<String, Object> received = new LinkedHashMap<String, Object>(params);
                received.put("actions", JSON.readValue(body, List.class));
                actions.add(received);
                StandInServer.sendText(exchange, 200, "{\"status\":\"ok\"}");
            } else if (path.equals("villasmedical/location") && exchange.getRequestMethod().equals("GET")) {
                StandInServer.sendText(exchange, 200, JSON.writeValueAsString(medicalLocations));
            } else if (path.equals("villasmedical/location")) {
                medicalLocations.add(params);
                StandInServer.sendText(exchange, 200, "{\"status\":\"ok\"}");
            } else if (parts[0].equals("reservations")) {
                reservations(exchange, exchange.getRequestMethod(), parts.length > 1 ? parts[1] : "", params);
            } else if (path.equals("generate_204")) {
                StandInServer.send(exchange, 204, "text/plain", null);
            } else {
                StandInServer.sendText(exchange, 404, "{\"status\":\"error\",\"code\":\"0\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            StandInServer.sendText(exchange, 500, "{\"status\":\"error\"}");
        }
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (encoded != null && encoded.length() > 0) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(data(), name).toPath());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The same device (udid) always gets the same user id. */
    private void userAdd(HttpExchange exchange, Map<String, String> params) throws IOException {
        String udid = params.get("udid");
        if (udid == null || udid.length() == 0) {
            StandInServer.sendText(exchange, 200, "{\"status\":\"error\"}");
            return;
        }
        if (!users.containsKey(udid)) {
            users.put(udid, users.size() + 1);
        }
        StandInServer.sendText(exchange, 200, "{\"status\":\"ok\",\"content\":{\"userId\":\"" + users.get(udid) + "\"}}");
    }

    /**
     * POST validation: the 3-letter code the customer would get by SMS; POST: a new booking, pending;
     * GET: the user's bookings; DELETE {id}: the booking is removed.
     */
    private void reservations(HttpExchange exchange, String method, String id, Map<String, String> params)
            throws IOException {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", "ok");
        if (method.equals("POST") && id.equals("validation")) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                code.append((char) ('A' + (int) (Math.random() * 26)));
            }
            answer.put("content", Collections.singletonMap("code", code.toString()));
        } else if (method.equals("POST") && id.isEmpty()) {
            Map<String, Object> booking = new LinkedHashMap<String, Object>(params);
            booking.put("id", String.valueOf(++lastBookingId));
            booking.put("diners", Integer.parseInt(params.get("diners")));
            booking.put("state", 0);
            bookings.put((String) booking.get("id"), booking);
            answer.put("content", Collections.singletonMap("id", booking.get("id")));
        } else if (method.equals("GET") && id.isEmpty()) {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> booking : bookings.values()) {
                if (booking.get("userId").equals(params.get("userId"))) {
                    list.add(booking);
                }
            }
            answer.put("content", list);
        } else if (method.equals("DELETE") && bookings.remove(id) != null) {
            answer.put("content", Collections.singletonMap("id", id));
        } else {
            StandInServer.sendText(exchange, 404, "{\"status\":\"error\",\"code\":\"0\"}");
            return;
        }
        StandInServer.sendText(exchange, 200, JSON.writeValueAsString(answer));
    }

    /** Reads data/content.json; a document that changed since the last read is a new snapshot, dated now. */
    private Map.Entry<String, Map<String, Object>> content() throws IOException {
        String text = new String(read("content.json"), StandardCharsets.UTF_8);
        if (!text.equals(lastContent)) {
            String date = now();
            if (!snapshots.isEmpty() && snapshots.lastKey().compareTo(date) >= 0) {
                date = snapshots.lastKey();
            }
            snapshots.put(date, JSON.readValue(text, Map.class));
            lastContent = text;
        }
        return snapshots.lastEntry();
    }

    /** Offline packages exist per screen class and density: sp_ or t7_, then mdpi to xxhdpi. */
    private static boolean isPackageSeed(String seed) {
        return seed.matches("(sp|t7)_(mdpi|hdpi|xhdpi|xxhdpi)");
    }

    private void version(HttpExchange exchange, String seed, String localVersion, String base) throws IOException {
        if (!isPackageSeed(seed) || !localVersion.matches("\\d+")) {
            StandInServer.sendText(exchange, 200, "{\"status\":\"error\"}");
            return;
        }
        Map.Entry<String, Map<String, Object>> content = content();
        String version = (String) content.getValue().get("lastVersion");
        String file = base + "package/" + seed + "/" + version;
        StandInServer.sendText(exchange, 200, "{\"status\":\"ok\",\"content\":{\"version\":" + Integer.parseInt(version)
                + ",\"date\":{\"date\":\"" + content.getKey() + "\"},\"file\":\"" + file + "\"}}");
    }

    private void contentPackage(HttpExchange exchange, String seed, String version) throws IOException {
        if (isPackageSeed(seed) && version.equals(content().getValue().get("lastVersion"))) {
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", lastContent.getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.sendText(exchange, 404, "{\"status\":\"error\"}");
        }
    }

    /**
     * An empty date gets the whole content. Otherwise the document the client had at that date is
     * compared with the current one, list by list and item by item ("id"); "voy" means no change. A
     * date older than every snapshot also gets the whole content.
     */
    private void difference(HttpExchange exchange, String date) throws IOException {
        Map.Entry<String, Map<String, Object>> current = content();
        Map.Entry<String, Map<String, Object>> base = date == null || date.length() == 0 ? null : snapshots.floorEntry(date);
        if (base == null) {
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", lastContent.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> diff = new LinkedHashMap<String, Object>();
        diff.put("lastVersion", current.getValue().get("lastVersion"));
        diff.put("settings", current.getValue().get("settings"));
        Map<String, List<Object>> added = new LinkedHashMap<String, List<Object>>();
        Map<String, List<Object>> updated = new LinkedHashMap<String, List<Object>>();
        Map<String, List<Object>> deleted = new LinkedHashMap<String, List<Object>>();
        boolean changed = false;
        for (String list : LISTS) {
            Map<String, Object> before = items(base.getValue(), list);
            Map<String, Object> after = items(current.getValue(), list);
            added.put(list, new ArrayList<Object>());
            updated.put(list, new ArrayList<Object>());
            deleted.put(list, new ArrayList<Object>());
            for (Map.Entry<String, Object> item : after.entrySet()) {
                if (!before.containsKey(item.getKey())) {
                    added.get(list).add(item.getValue());
                } else if (!before.get(item.getKey()).equals(item.getValue())) {
                    updated.get(list).add(item.getValue());
                }
            }
            for (String id : before.keySet()) {
                if (!after.containsKey(id)) {
                    deleted.get(list).add(Collections.singletonMap("id", id));
                }
            }
            changed |= !added.get(list).isEmpty() || !updated.get(list).isEmpty() || !deleted.get(list).isEmpty();
        }
        if (!changed) {
            StandInServer.send(exchange, 200, "text/plain; charset=utf-8", "voy".getBytes(StandardCharsets.UTF_8));
            return;
        }
        diff.put("added", added);
        diff.put("updated", updated);
        diff.put("deleted", deleted);
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(diff));
    }

    /** The items of one list of a document (after its own added, updated and deleted), by id. */
    private static Map<String, Object> items(Map<String, Object> document, String list) {
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        for (String part : Arrays.asList("added", "updated")) {
            for (Object item : (List<?>) ((Map<?, ?>) document.get(part)).get(list)) {
                items.put((String) ((Map<?, ?>) item).get("id"), item);
            }
        }
        for (Object item : (List<?>) ((Map<?, ?>) document.get("deleted")).get(list)) {
            items.remove((String) ((Map<?, ?>) item).get("id"));
        }
        return items;
    }

    /** One part of data/app.json ("{images}" in it stands for this server's image address). */
    private static void appData(HttpExchange exchange, String path, String images) throws IOException {
        Map<?, ?> app = JSON.readValue(read("app.json"), Map.class);
        Object part;
        if (path.equals("ssids")) {
            part = Collections.singletonMap("ssids", app.get("ssids"));
        } else if (path.equals("terms")) {
            part = Collections.singletonMap("termsofuse", app.get("termsofuse"));
        } else {
            part = app.get(path);
        }
        StandInServer.sendText(exchange, 200, JSON.writeValueAsString(part).replace("{images}", images));
    }

    /** An image of data/images, scaled to a size such as "640x360", or whole for any other size. */
    private static void image(HttpExchange exchange, String size, String name) throws IOException {
        File file = new File(new File(data(), "images"), name);
        if (!file.isFile()) {
            StandInServer.sendText(exchange, 404, "{\"status\":\"error\"}");
            return;
        }
        String format = name.toLowerCase().endsWith(".png") ? "png" : "jpeg";
        if (!size.matches("\\d+x\\d+")) {
            StandInServer.send(exchange, 200, "image/" + format, read("images/" + name));
            return;
        }
        String[] wh = size.split("x");
        BufferedImage source = ImageIO.read(file);
        BufferedImage scaled = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, format, out);
        StandInServer.send(exchange, 200, "image/" + format, out.toByteArray());
    }
}
