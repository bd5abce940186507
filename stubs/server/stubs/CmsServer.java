package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the i3SOS CMS (https://api.host.example/staging/i3D_CMS_v12/api/...). i3sos.php
 * answers an order's products, module, processes and actions from stubs/cms-orders.json (or from
 * an order that a test put), with status 1, and status 0 with a message for an unknown order.
 * i3sos_orderid.php records (and prints) the progress (action=update) and completion
 * (action=completed) posts.
 * Every script answers the others {"status":1,"message":"OK"}.
 */
public final class CmsServer {

    public static final String HOST = "api.host.example";
    public static final String PATH = "/staging/i3D_CMS_v12/api/";

    private static final Map<String, String> orders = new LinkedHashMap<>();
    /** "orderid curr_process_id" of each post, by action ("update", "completed"). */
    private static final Map<String, List<String>> posts = new LinkedHashMap<>();

    private CmsServer() { }

    public static void install() {
        try {
            orders.putAll(split(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
                    "stubs", "cms-orders.json")), StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("stubs/cms-orders.json: " + e, e);
        }
        StubServers.route(HOST, PATH, CmsServer::handle);
    }

    /** Adds or replaces an order: json is an object with "i3sos_product" and "process". */
    public static synchronized void putOrder(String orderId, String json) { orders.put(orderId, json); }

    /** The posts of one action ("update" or "completed") as "orderid curr_process_id", in order. */
    public static synchronized List<String> posts(String action) {
        return new ArrayList<>(posts.getOrDefault(action, new ArrayList<>()));
    }

    public static synchronized void clearPosts() { posts.clear(); }

    private static synchronized StubServers.Reply handle(StubServers.Request r) {
        String script = r.path.substring(PATH.length());
        if (script.equals("i3sos.php")) {
            String order = orders.get(r.param("orderid"));
            if (order == null) {
                return StubServers.Reply.json("{\"status\":0,\"message\":\"Order " + r.param("orderid") + " not found.\"}");
            }
            return StubServers.Reply.json("{\"status\":1,\"message\":\"OK\"," + order.trim().substring(1));
        }
        if (script.equals("i3sos_orderid.php") && r.param("action") != null) {
            posts.computeIfAbsent(r.param("action"), k -> new ArrayList<>())
                    .add(r.param("orderid") + " " + r.param("curr_process_id"));
            System.out.println("i3SOS CMS stand-in: " + r.param("action") + ", order " + r.param("orderid")
                    + ", process " + r.param("curr_process_id"));
        }
        return StubServers.Reply.json("{\"status\":1,\"message\":\"OK\"}");
    }

    /** The members of the file's top object whose values are objects, as id -> their JSON text. */
    static Map<String, String> split(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        String key = null;
        int depth = 0, from = 0, strFrom = 0;
        boolean inString = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') {
                    inString = false;
                    if (depth == 1 && key == null) key = s.substring(strFrom, i);
                }
            } else if (c == '"') {
                inString = true;
                strFrom = i + 1;
            } else if (c == ',' && depth == 1) {
                key = null;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1) from = i;
            } else if ((c == '}' || c == ']') && --depth == 1) {
                out.put(key, s.substring(from, i + 1));
            }
        }
        return out;
    }
}
