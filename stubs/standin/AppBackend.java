// Stand-in for the app's own backend (com.quadedor's content server): user registration, the content
// version check and its offline package, the content difference since a date, tutorial, Wi-Fi SSIDs,
// terms of use, events, other city-guide apps, images by size and name, table bookings, pending
// actions, the users' GCM registration ids and the medical emergency's location. It answers from
// data/content.json (the sync document the app's ContentParser reads), data/app.json and
// data/images/, and from what clients sent (users it registered, bookings it stored, actions and
// locations it received, registration ids it holds). It also serves the federation's member card
// from data/members.json (see profile below).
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
    /** The GCM registration id each user sent, by user id. */
    private final Map<String, String> pushTokens = new TreeMap<String, String>();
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
            } else if (path.equals("apps")) {
                appData(exchange, path, base + "images/");
            } else if (path.equals("push/token")) {
                pushToken(exchange, exchange.getRequestMethod(), params);
            } else if (parts[0].equals("profile") && parts.length > 1) {
                profile(exchange, path.substring("profile/".length()), params, body, contentType, base);
            } else {
                StandInServer.sendText(exchange, 404, "{\"status\":\"error\",\"code\":\"0\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            StandInServer.sendText(exchange, 500, "{\"status\":\"error\"}");
        }
    }

    /** Device ids given at a DNI login, with the member's DNI; those whose PIN was checked. */
    private final Map<Integer, String> devices = new HashMap<Integer, String>();
    private final List<Integer> checkedDevices = new ArrayList<Integer>();
    /** What the member card sent, by service ("correction", "info", "image"): the fields of each request. */
    private final Map<String, List<Map<String, String>>> profileReceived = new HashMap<String, List<Map<String, String>>>();
    /** The last photo received for each federation number. */
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

    /**
     * The federation's member card, from data/members.json: "messages"; "login" gives a known DNI a
     * device id; "validate" checks the member's PIN for that device and, like "session" on a checked
     * device, answers the member's profiles ("asociados"); "correction", "info" (the licence by
     * e-mail) and "image" (a photo, multipart) are kept: GET correction or info lists them and
     * images/{idFederado} is the member's photo. Refusals are 4xx {"code":"n"}, which the messages
     * name as error_message_{status}_{code}.
     */
    private void profile(HttpExchange exchange, String service, Map<String, String> params, byte[] body,
                         String contentType, String base) throws IOException {
        Map<?, ?> members = JSON.readValue(read("members.json"), Map.class);
        if (service.equals("messages")) {
            StandInServer.sendText(exchange, 200, JSON.writeValueAsString(Collections.singletonMap("messages", members.get("messages"))));
            return;
        } else if (service.startsWith("images/")) {
            byte[] photo = photos.get(service.substring("images/".length()));
            StandInServer.send(exchange, photo == null ? 404 : 200, "image/png", photo);
            return;
        } else if (exchange.getRequestMethod().equals("GET")) {
            List<?> received = profileReceived.get(service);
            StandInServer.sendText(exchange, 200, JSON.writeValueAsString(received == null ? Collections.emptyList() : received));
            return;
        }
        byte[] photo = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (start > 0 && name > 0) {
                    String value = part.substring(start + 4, part.length() - 2);
                    if (part.contains("filename=")) {
                        photo = value.getBytes(StandardCharsets.ISO_8859_1);
                    } else {
                        params.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
                    }
                }
            }
        }
        Integer device = params.containsKey("device_id") ? Integer.valueOf(params.get("device_id")) : null;
        String dni = service.equals("login") ? params.get("dni").trim() : devices.get(device);
        Map<?, ?> member = null;
        for (Object each : (List<?>) members.get("members")) {
            if (((String) ((Map<?, ?>) each).get("dni")).equalsIgnoreCase(dni)) {
                member = (Map<?, ?>) each;
            }
        }
        if (service.equals("login") && dni.isEmpty()) {
            StandInServer.sendText(exchange, 400, "{\"code\":\"1\"}");
        } else if (service.equals("login") && member == null) {
            StandInServer.sendText(exchange, 404, "{\"code\":\"2\"}");
        } else if (service.equals("login")) {
            devices.put(devices.size() + 1, dni);
            StandInServer.sendText(exchange, 200, "{\"device_id\":" + devices.size() + "}");
        } else if (member != null && service.equals("validate") && !member.get("pin").equals(params.get("pin"))) {
            StandInServer.sendText(exchange, 401, "{\"code\":\"3\"}");
        } else if (member == null || !service.equals("validate") && !checkedDevices.contains(device)) {
            StandInServer.sendText(exchange, 403, "{\"code\":\"4\"}");
        } else if (service.equals("validate") || service.equals("session")) {
            if (service.equals("validate")) {
                checkedDevices.add(device);
            }
            List<Object> profiles = new ArrayList<Object>();
            for (Object each : (List<?>) member.get("asociados")) {
                Map<String, Object> profile = new LinkedHashMap<String, Object>((Map<String, Object>) each);
                if (photos.containsKey(profile.get("idFederado"))) {
                    profile.put("image_url", base + "profile/images/" + profile.get("idFederado") + ".png");
                }
                profiles.add(profile);
            }
            StandInServer.sendText(exchange, 200, JSON.writeValueAsString(Collections.singletonMap("asociados", profiles)));
        } else if (Arrays.asList("correction", "info", "image").contains(service)) {
            if (photo != null) {
                photos.put(params.get("idFederado"), photo);
                params.put("image", photo.length + " bytes");
            }
            if (!profileReceived.containsKey(service)) {
                profileReceived.put(service, new ArrayList<Map<String, String>>());
            }
            profileReceived.get(service).add(params);
            StandInServer.sendText(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            StandInServer.sendText(exchange, 404, "{\"code\":\"0\"}");
        }
    }

    static Map<String, String> parse(String encoded) throws IOException {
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
     * GET: the user's bookings; DELETE {id}: the booking is removed; PUT {id} with "state" (1
     * confirmed, 2 cancelled): the restaurant's answer, which a run or test sends.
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
        } else if (method.equals("PUT") && bookings.containsKey(id) && params.get("state") != null) {
            bookings.get(id).put("state", Integer.parseInt(params.get("state")));
            answer.put("content", bookings.get(id));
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

    /** POST userId, token: the user's GCM registration id, an empty one removing it; GET: those held, by user id. */
    private void pushToken(HttpExchange exchange, String method, Map<String, String> params) throws IOException {
        if (method.equals("POST")) {
            String token = params.get("token");
            if (token == null || token.length() == 0) {
                pushTokens.remove(params.get("userId"));
            } else {
                pushTokens.put(params.get("userId"), token);
            }
            StandInServer.sendText(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            StandInServer.sendText(exchange, 200, JSON.writeValueAsString(pushTokens));
        }
    }
}
