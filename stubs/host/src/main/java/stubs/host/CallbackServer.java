// Stand-in for a customer's event receiver (the HTTP endpoint EventCallBackConnector posts its events to).
package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ixvifen.icf.connector.eventcallback.util.DataSyncEventCallbackUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the Bearer token and the signature, decrypts each event, applies it to in-memory
 * accounts and organizations and replies {"code":200,"data":…} with {"id":…} encrypted the same way.
 */
public final class CallbackServer {
    private final String token;
    private final String signKey;
    private final String key;
    private final String algorithm;
    private final Map<String, Map<String, JSONObject>> objects = Map.of("USER", new HashMap<>(), "ORGANIZATION", new HashMap<>());
    private int nextId = 1;

    private CallbackServer(String token, String signKey, String key, String algorithm) {
        this.token = token;
        this.signKey = signKey;
        this.key = key;
        this.algorithm = algorithm;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CallbackServer PORT TOKEN [SIGN_KEY] [KEY] [ALGORITHM]"
                    + "  (SIGN_KEY \"-\" or \"\" for none when KEY follows)");
            System.exit(2);
        }
        CallbackServer receiver = new CallbackServer(args[1], arg(args, 2), arg(args, 3), arg(args, 4));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", receiver::handle);
        server.start();
        System.out.println("CallbackServer listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static String arg(String[] args, int index) {
        return args.length > index && !args[index].isEmpty() && !"-".equals(args[index]) ? args[index] : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = receive(exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = error(400, "bad event: " + e);
        }
        System.out.println("  -> " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String receive(String authorization, String text) throws Exception {
        if (!("Bearer " + token).equals(authorization)) {
            return error(401, "invalid token");
        }
        JSONObject body = JSON.parseObject(text);
        String eventType = body.getString("eventType");
        String data = body.getString("data");
        if (signKey != null && !DataSyncEventCallbackUtil.signatureVerify(signKey, body.getString("nonce"),
                body.getLongValue("timestamp"), eventType, data, body.getString("signature"))) {
            return error(403, "invalid signature");
        }
        JSONObject object = DataSyncEventCallbackUtil.decrypt(data, key, new TypeReference<JSONObject>() {
        }, algorithm);
        System.out.println(eventType + " " + object);
        String[] action = eventType.split("_", 2);
        Map<String, JSONObject> store = objects.get(action[1]);
        String id = object.getString("id");
        if (store == null) {
            return error(400, "unknown event type " + eventType);
        } else if ("CREATE".equals(action[0])) {
            id = String.valueOf(nextId++);
            object.put("id", id);
            store.put(id, object);
        } else if (!store.containsKey(id)) {
            return error(404, "unknown id " + id);
        } else if ("UPDATE".equals(action[0])) {
            store.get(id).putAll(object);
        } else if ("DELETE".equals(action[0])) {
            store.remove(id);
        } else {
            return error(400, "unknown event type " + eventType);
        }
        System.out.println("  " + action[1].toLowerCase() + "s: " + store.values());
        return JSON.toJSONString(Map.of("code", 200,
                "data", DataSyncEventCallbackUtil.encrypt(Map.of("id", id), key, algorithm)));
    }

    private static String error(int code, String message) {
        return JSON.toJSONString(Map.of("code", code, "message", message));
    }
}
