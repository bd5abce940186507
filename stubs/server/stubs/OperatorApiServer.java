package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's order API, the calling app's `domain` (the examples and tests use
 * http://order-api.example/i3d/api; the app calls it under ORDER_API_PATH + "../exp/api/vm/").
 * order/update (form order_id, mobile) records the customer's e-receipt number for the order.
 */
public final class OperatorApiServer {
    public static final String HOST = "order-api.example";
    private static final String PATH = "/i3d/exp/api/vm/";
    private static final Map<String, List<String>> customerNumbers = new ConcurrentHashMap<>();

    private OperatorApiServer() { }

    public static void install() {
        installOrderUpdate();
    }

    private static void installOrderUpdate() {
        StubServers.route(HOST, PATH + "order/update", r -> {
            String order = r.form("order_id");
            if (order == null || order.isEmpty()) {
                return new StubServers.Reply(400, "application/json", "{\"status\":\"FAIL\",\"message\":\"order_id is required\"}");
            }
            customerNumbers.computeIfAbsent(order, k -> new CopyOnWriteArrayList<>()).add(String.valueOf(r.form("mobile")));
            System.out.println("order API: order " + order + " customer mobile " + r.form("mobile"));
            return StubServers.Reply.json("{\"status\":\"OK\",\"message\":\"order updated\"}");
        });
    }

    /** The customer numbers posted for the order, oldest first. */
    public static List<String> customerNumbers(String orderId) {
        List<String> list = customerNumbers.get(orderId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
