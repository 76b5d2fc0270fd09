/*
 * Stand-in: replaces the FanRuan BI/report server's /sp/client/api REST API (token, users,
 * departments, positions, roles and their relations) for the Fine connector. It keeps everything in
 * memory and prints each request with the state it changed.
 * Start: java -cp stub-servers-1.0.0.jar stubs.servers.FineServer PORT CLIENT_ID SECRET
 */
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class FineServer {
    private static final String API = "/sp/client/api";

    /** A user: the fields as sent, the enabled flag, its department/post entries and role names. */
    public static class User {
        public final Map<String, Object> fields = new LinkedHashMap<>();
        public boolean enabled = true;
        public final Set<Map<String, Object>> departments = new LinkedHashSet<>();
        public final Set<String> roles = new LinkedHashSet<>();

        @Override
        public String toString() {
            return new JSONObject(true).fluentPut("fields", fields).fluentPut("enabled", enabled)
                    .fluentPut("departments", departments).fluentPut("roles", roles).toJSONString();
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Department id → {id, pId, name, …}; starts with the root department "root". */
    public final Map<String, Map<String, Object>> departments = new LinkedHashMap<>();
    public final Set<String> positions = new LinkedHashSet<>();
    /** Role name → description. */
    public final Map<String, String> roles = new LinkedHashMap<>();
    /** Department id → names of the positions bound to it. */
    public final Map<String, Set<String>> departmentPositions = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final String clientId;
    private final String secret;
    private final HttpServer server;
    private int nextDepartment;

    private FineServer(int port, String clientId, String secret) throws IOException {
        this.clientId = clientId;
        this.secret = secret;
        departments.put("root", new LinkedHashMap<>(Map.of("id", "root", "name", "root")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static FineServer start(int port, String clientId, String secret) throws IOException {
        return new FineServer(port, clientId, secret);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FineServer fine = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("FineServer listening on http://127.0.0.1:" + fine.port() + API);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(API.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        System.out.println(route + " " + body);
        int status = 200;
        Object reply;
        if (route.equals("POST /token")) {
            if (clientId.equals(headers.getFirst("client_id")) && secret.equals(headers.getFirst("secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply = Map.of("data", Map.of("access_token", token));
            } else {
                status = 401;
                reply = Map.of("errorCode", "UNAUTHORIZED", "errorMsg", "wrong client_id or secret");
            }
        } else if (!tokens.contains(headers.getFirst("client_token"))) {
            status = 401;
            reply = Map.of("errorCode", "INVALID_TOKEN", "errorMsg", "missing or unknown client_token");
        } else {
            try {
                JSONArray data = new JSONArray();
                for (Object item : Objects.requireNonNull(JSON.parseArray(body), "a JSON array is expected")) {
                    data.add(apply(route, item));
                }
                reply = Map.of("data", data);
            } catch (RuntimeException e) {
                status = 400;
                reply = Map.of("errorCode", "BAD_REQUEST", "errorMsg", String.valueOf(e.getMessage()));
            }
        }
        String json = JSON.toJSONString(reply);
        System.out.println("  -> " + status + " " + json);
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Applies one item of a request's JSON array and returns its result entry. */
    private Object apply(String route, Object item) {
        JSONObject in = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
        String username = in.getString("username");
        String id = item instanceof String ? (String) item : in.getString("id");
        User user = users.get(username);
        if (route.startsWith("PUT /v2/user") && user == null) {
            return fail("NOT_FOUND", "no user " + username);
        }
        switch (route) {
            case "POST /v2/user":
                if (username == null || users.containsKey(username)) {
                    return fail("DUPLICATED", "user exists or has no username");
                }
                users.put(username, user = new User());
                user.fields.putAll(in);
                break;
            case "PUT /v2/user":
                user.fields.putAll(in);
                break;
            case "PUT /v2/user/enable":
                user.enabled = in.getBooleanValue("enable");
                break;
            case "PUT /v2/user/department":
                List<JSONObject> add = in.containsKey("add") ? in.getJSONArray("add").toJavaList(JSONObject.class) : List.of();
                for (JSONObject entry : add) {
                    String post = entry.getString("post");
                    if (!departments.containsKey(entry.getString("department")) || post != null
                            && !departmentPositions.getOrDefault(entry.getString("department"), Set.of()).contains(post)) {
                        return fail("NOT_FOUND", "no such department, or post not bound to it: " + entry);
                    }
                }
                // A remove entry drops the user's entries that hold all its keys, so {department}
                // alone also drops the posts held in that department.
                for (JSONObject entry : in.getJSONArray("remove").toJavaList(JSONObject.class)) {
                    user.departments.removeIf(e -> e.entrySet().containsAll(entry.entrySet()));
                }
                user.departments.addAll(add);
                break;
            case "PUT /v2/user/role":
                List<String> names = in.getJSONArray("add").toJavaList(String.class);
                if (!roles.keySet().containsAll(names)) {
                    return fail("NOT_FOUND", "no such role in " + names);
                }
                user.roles.removeAll(in.containsKey("remove") ? in.getJSONArray("remove").toJavaList(String.class) : List.of());
                user.roles.addAll(names);
                break;
            case "DELETE /v2/user":
                return users.remove(id) == null ? fail("NOT_FOUND", "no user " + id) : changed("user " + id, "deleted", null);
            case "POST /v2/department":
                if (!departments.containsKey(in.getString("pId"))) {
                    return fail("NOT_FOUND", "no parent department " + in.getString("pId"));
                }
                id = "dep" + ++nextDepartment;
                Map<String, Object> department = new LinkedHashMap<>(in);
                department.put("id", id);
                departments.put(id, department);
                return changed("department " + id, department, id);
            case "PUT /v2/department":
                if (!departments.containsKey(id) || in.containsKey("pId") && !departments.containsKey(in.getString("pId"))) {
                    return fail("NOT_FOUND", "no such department or parent");
                }
                departments.get(id).putAll(in);
                return changed("department " + id, departments.get(id), id);
            case "DELETE /v2/department":
                departmentPositions.remove(id);
                return departments.remove(id) == null
                        ? fail("NOT_FOUND", "no department " + id) : changed("department " + id, "deleted", null);
            case "PUT /v2/department/position":
                List<String> posts = in.getJSONArray("add").toJavaList(String.class);
                if (!departments.containsKey(id) || !positions.containsAll(posts)) {
                    return fail("NOT_FOUND", "no such department or position");
                }
                departmentPositions.computeIfAbsent(id, k -> new LinkedHashSet<>()).addAll(posts);
                return changed("department " + id + " positions", departmentPositions.get(id), null);
            case "POST /v2/position":
                return positions.add(in.getString("name"))
                        ? changed("positions", positions, null) : fail("DUPLICATED", "position exists");
            case "POST /v2/role":
                // Items with a name create a role; items with an id (the role's name) set its description.
                boolean create = in.containsKey("name");
                String role = create ? in.getString("name") : id;
                if (roles.containsKey(role) == create) {
                    return fail(create ? "DUPLICATED" : "NOT_FOUND", "role " + role + (create ? " exists" : " not found"));
                }
                roles.put(role, in.getString("description"));
                return changed("roles", roles, null);
            case "POST /v2/role/user":
                return Map.of("status", roles.containsKey(id));
            default:
                throw new IllegalArgumentException("no such call: " + route);
        }
        return changed("user " + username, user, username);
    }

    private static Object changed(String what, Object state, String id) {
        System.out.println("  " + what + " = " + state);
        return id == null ? Map.of("status", true) : Map.of("status", true, "data", JSON.toJSONString(Map.of("id", id)));
    }

    private static Object fail(String code, String message) {
        return Map.of("status", false, "errorCode", code, "errorMsg", message);
    }
}
