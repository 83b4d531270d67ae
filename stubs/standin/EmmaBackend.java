// Stand-in for the eMMa webservice (the backend of com.solvalio.android): answers the SDK's form
// posts by their "operation" from what it was sent (users, events, orders, clicks, viewed pushes,
// push tokens, coupon redeems) and from data/emma.json (apps, promos, pushes, coupons); serves the
// promo pages and images under data/emma/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmmaBackend implements HttpHandler {
    /** Every request received: {"operation", "app", "ideMMaUser", "json"}; GET /emma/received?operation=.. lists them. */
    private final List<JSONObject> received = new ArrayList<JSONObject>();
    private static final String[][] LABELS = {{"checkwebview", "emma_webview_label"}, {"checkadball", "emma_adball_label"},
            {"checkbanner", "emma_banner_label"}, {"checktextbanner", "emma_strip_label"}, {"checktabbar", ""}};

    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private final Map<String, Integer> redeems = new HashMap<String, Integer>();
    private final Map<String, JSONArray> viewed = new HashMap<String, JSONArray>();
    private JSONObject data;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/emma/".length());
            if (path.equals("received")) {
                String op = exchange.getRequestURI().getQuery().substring("operation=".length());
                JSONArray list = new JSONArray();
                synchronized (this) {
                    for (JSONObject r : received) {
                        if (r.getString("operation").equals(op)) {
                            list.put(r);
                        }
                    }
                }
                StandInServer.sendText(exchange, 200, list.toString());
                return;
            }
            if (path.length() > 0) {
                if (path.contains("..")) {
                    StandInServer.sendText(exchange, 404, "");
                } else {
                    StandInServer.send(exchange, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8",
                            StandInServer.readData("emma/" + path));
                }
                return;
            }
            String form = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : (form + "&" + exchange.getRequestURI().getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/emma/";
            StandInServer.sendText(exchange, 200, answer(params).replace("{base}", base));
        } catch (Exception e) {
            StandInServer.sendText(exchange, 500, String.valueOf(e));
        }
    }

    private synchronized String answer(Map<String, String> params) throws IOException, JSONException {
        if (data == null) {
            data = new JSONObject(new String(StandInServer.readData("emma.json"), StandardCharsets.UTF_8));
        }
        String op = params.containsKey("operation") ? params.get("operation") : params.containsKey("error") ? "error" : "";
        String appKey = params.get("apiUser") + params.get("apiKey");
        JSONObject json = new JSONObject(params.containsKey("json") ? params.get("json") : "{}");
        received.add(new JSONObject().put("operation", op).put("app", appKey)
                .put("ideMMaUser", params.get("ideMMaUser")).put("json", json).put("error", params.get("error")));
        if (op.equals("error")) {
            return "200";
        }
        JSONObject app = data.getJSONObject("apps").optJSONObject(appKey);
        if (app == null || !app.optBoolean("active")) {
            return op.startsWith("check") || op.startsWith("get") || op.endsWith("user") ? "{\"error\":\"deprecated\"}" : "403";
        }
        if (!viewed.containsKey(appKey)) {
            viewed.put(appKey, new JSONArray());
        }
        switch (op) {
            case "newuser":
            case "updateuser":
            case "firstlogin":
            case "newregister":
                JSONObject user = user(appKey, params.get("ideMMaUser"), json.getString("udid"));
                boolean retrieve = json.has("emma_retrieve");
                json.remove("emma_retrieve");
                merge(user.getJSONObject("info"), json);
                return retrieve ? ok(new JSONObject().put("ideMMaUser", user.getInt("ideMMaUser")).put("info", user.getJSONObject("info"))) : "200";
            case "trackevent":
            case "setcommunicationinteract":
                return "200";
            case "addpurchase":
                orders.put(appKey + "|" + json.getString("orderid"), json);
                if (!app.getJSONArray("currencies").toString().contains("\"" + json.optString("emma_currency_code") + "\"")) {
                    json.put("emma_currency_code", "EUR");
                    return "299";
                }
                return "200";
            case "updatepurchase":
                JSONObject order = orders.get(appKey + "|" + json.getString("orderid"));
                if (order == null) {
                    return "404";
                }
                order.put("estado", json.getString("estado"));
                return "200";
            case "getgcmprojectid":
                return app.has("gcm_sender_id") ? ok(app.getString("gcm_sender_id")) : "{\"error\":\"1\"}";
            case "deletetoken":
                for (JSONObject u : users.values()) {
                    if (json.getString("token").equals(u.getJSONObject("info").optString("token"))) {
                        u.getJSONObject("info").remove("token");
                    }
                }
                return "200";
            case "getlastpushnotification":
                JSONArray pushes = app.getJSONArray("pushes");
                for (int i = pushes.length() - 1; i >= 0; i--) {
                    if (!viewed.get(appKey).toString().contains("\"" + pushes.getJSONObject(i).getString("id") + "\"")) {
                        return ok(pushes.getJSONObject(i));
                    }
                }
                return "{\"error\":\"1\"}";
            case "setviewed":
                viewed.get(appKey).put(json.getString("pushId"));
                return "200";
            case "checkcoupons":
                JSONArray coupons = new JSONArray();
                for (int i = 0; i < app.getJSONArray("coupons").length(); i++) {
                    coupons.put(coupon(app.getJSONArray("coupons").getJSONObject(i), appKey));
                }
                return new JSONObject().put("status", 212).put("response", coupons).toString();
            case "getcoupon":
            case "getcouponvalidredeems":
            case "redeemcoupon":
            case "cancelcoupon":
                JSONObject c = null;
                for (int i = 0; i < app.getJSONArray("coupons").length(); i++) {
                    if (app.getJSONArray("coupons").getJSONObject(i).getString("id").equals(json.getString("emma_coupon_id"))) {
                        c = coupon(app.getJSONArray("coupons").getJSONObject(i), appKey);
                    }
                }
                if (c == null) {
                    return op.startsWith("get") ? "{\"status\":404}" : "404";
                }
                String redeemKey = appKey + "|" + c.getString("id");
                int redeemed = redeems.containsKey(redeemKey) ? redeems.get(redeemKey) : 0;
                int count = op.equals("redeemcoupon") ? 1 : -json.optInt("emma_cancel_count", 1);
                if (op.equals("getcoupon")) {
                    return new JSONObject().put("status", 214).put("response", c).toString();
                } else if (op.equals("getcouponvalidredeems")) {
                    return new JSONObject().put("status", 213).put("response", c.getInt("valid_redeems")).toString();
                } else if (redeemed + count < 0 || redeemed + count > c.getInt("max_redeems")) {
                    return "409";
                }
                redeems.put(redeemKey, redeemed + count);
                return "200";
        }
        for (String[] label : LABELS) {
            if (label[0].equals(op)) {
                JSONArray promos = app.getJSONObject("promos").getJSONArray(op);
                for (int i = 0; i < promos.length(); i++) {
                    JSONObject promo = promos.getJSONObject(i);
                    if (promo.optString("label").equals(json.optString(label[1]))) {
                        JSONObject reply = new JSONObject(promo.toString());
                        reply.remove("label");
                        return reply.put("error", op.equals("checktextbanner") ? (Object) 0 : "0").toString();
                    }
                }
                return op.equals("checktextbanner") ? "{\"status\":204,\"error\":1}" : "{\"error\":\"1\"}";
            }
        }
        return "400";
    }

    /** The user that the internal id names, else the one of the device (udid), made when new. */
    private JSONObject user(String appKey, String ideMMaUser, String udid) throws JSONException {
        if (users.containsKey(appKey + "|" + ideMMaUser)) {
            return users.get(appKey + "|" + ideMMaUser);
        }
        for (JSONObject user : users.values()) {
            if (user.getString("app").equals(appKey) && user.getJSONObject("info").optString("udid").equals(udid)) {
                return user;
            }
        }
        JSONObject user = new JSONObject().put("app", appKey).put("ideMMaUser", users.size() + 1).put("info", new JSONObject());
        users.put(appKey + "|" + user.getInt("ideMMaUser"), user);
        return user;
    }

    private JSONObject coupon(JSONObject coupon, String appKey) throws JSONException {
        String key = appKey + "|" + coupon.getString("id");
        return new JSONObject(coupon.toString())
                .put("valid_redeems", coupon.getInt("max_redeems") - (redeems.containsKey(key) ? redeems.get(key) : 0));
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static String ok(Object response) throws JSONException {
        return new JSONObject().put("error", "0").put("response", response).toString();
    }
}
