// Stand-in for the MOCA cloud (cloud/URLs): proximity sync answered from data/moca-proximity.json
// (its digest is the SHA-1 of the file, and a request that sends it back gets 304), event track
// and entity put stored as received. GET /moca/track and GET /moca/entity/<id> show what was stored.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MocaCloud implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    private final Map<String, Object> entities = new ConcurrentHashMap<String, Object>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/moca".length());
            String method = exchange.getRequestMethod();
            boolean fromSdk = exchange.getRequestHeaders().getFirst("X-MOCA-Application-Key") != null;
            if ("GET".equals(method) && path.equals("/proximity/sync")) {
                if (!fromSdk) {
                    StandInServer.sendText(exchange, 401, "{\"error\":\"missing application key\"}");
                } else {
                    sync(exchange);
                }
            } else if ("POST".equals(method) && path.equals("/track") && fromSdk) {
                Value batch = unpack(exchange);
                for (Value event : batch.asArrayValue().getElementArray()) {
                    events.add(toJava(event));
                }
                StandInServer.sendText(exchange, 200, "{\"received\":" + batch.asArrayValue().size() + "}");
            } else if ("PUT".equals(method) && path.startsWith("/entity/") && fromSdk) {
                entities.put(path.substring("/entity/".length()), toJava(unpack(exchange)));
                StandInServer.sendText(exchange, 200, "{}");
            } else if ("GET".equals(method) && path.equals("/track")) {
                StandInServer.sendText(exchange, 200, JSON.writeValueAsString(events));
            } else if ("GET".equals(method) && path.startsWith("/entity/")) {
                Object entity = entities.get(path.substring("/entity/".length()));
                StandInServer.sendText(exchange, entity != null ? 200 : 404, JSON.writeValueAsString(entity));
            } else {
                StandInServer.sendText(exchange, fromSdk || "GET".equals(method) ? 404 : 401, "{}");
            }
        } catch (Exception e) {
            StandInServer.sendText(exchange, 400, JSON.writeValueAsString(Collections.singletonMap("error", String.valueOf(e))));
        }
    }

    private void sync(HttpExchange exchange) throws Exception {
        byte[] data = StandInServer.readData("moca-proximity.json");
        String digest = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        exchange.getResponseHeaders().set("ETag", digest);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.contains("digest=" + digest)) {
            StandInServer.send(exchange, 304, "application/json", null);
            return;
        }
        ObjectNode proximity = (ObjectNode) JSON.readTree(data);
        proximity.put("digest", digest);
        StandInServer.sendText(exchange, 200, JSON.writeValueAsString(proximity));
    }

    private static Value unpack(HttpExchange exchange) throws IOException {
        return new MessagePack().read(StandInServer.readBody(exchange));
    }

    private static Object toJava(Value v) {
        if (v.isNilValue()) {
            return null;
        } else if (v.isBooleanValue()) {
            return v.asBooleanValue().getBoolean();
        } else if (v.isIntegerValue()) {
            return v.asIntegerValue().getLong();
        } else if (v.isFloatValue()) {
            return v.asFloatValue().getDouble();
        } else if (v.isRawValue()) {
            return v.asRawValue().getString();
        } else if (v.isArrayValue()) {
            List<Object> list = new ArrayList<Object>();
            for (Value e : v.asArrayValue().getElementArray()) {
                list.add(toJava(e));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<Value, Value> e : v.asMapValue().entrySet()) {
            map.put(e.getKey().asRawValue().getString(), toJava(e.getValue()));
        }
        return map;
    }
}
