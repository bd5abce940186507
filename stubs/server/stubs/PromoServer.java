package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the promo sign-up service (https://api.vendor.example/content/0184/api/), a
 * sign-up list, not a payment service. i3sos_promo.php records a sign-up from its query
 * (order_id, phone_no, vm_id) under its order; i3sos_promo_check.php?order_id answers "1" when
 * that order has signed up, else "0". Nothing is signed up but what the app posts.
 */
public final class PromoServer {
    public static final String HOST = "api.vendor.example";
    private static final String PATH = "/content/0184/api/";
    private static final Map<String, List<Map<String, String>>> signUps = new ConcurrentHashMap<>();

    private PromoServer() { }

    public static void install() {
        StubServers.route(HOST, PATH + "i3sos_promo.php", r -> {
            String order = r.param("order_id"), phone = r.param("phone_no");
            if (order == null || order.isEmpty() || phone == null || phone.isEmpty()) {
                return new StubServers.Reply(400, "text/plain", "order_id and phone_no are required");
            }
            Map<String, String> signUp = new LinkedHashMap<>();
            signUp.put("order_id", order);
            signUp.put("phone_no", phone);
            signUp.put("vm_id", r.param("vm_id"));
            signUps.computeIfAbsent(order, k -> new CopyOnWriteArrayList<>()).add(signUp);
            System.out.println("promo: sign-up " + signUp);
            return StubServers.Reply.text("1");
        });
        StubServers.route(HOST, PATH + "i3sos_promo_check.php",
                r -> StubServers.Reply.text(signUps(r.param("order_id")).isEmpty() ? "0" : "1"));
    }

    /** The sign-ups recorded for the order, oldest first. */
    public static List<Map<String, String>> signUps(String orderId) {
        List<Map<String, String>> list = orderId == null ? null : signUps.get(orderId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
