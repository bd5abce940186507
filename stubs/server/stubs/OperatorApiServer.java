package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's server that the calling app names in the order's `domain` extra
 * (examples: http://order-api.example/i3d/api; the app resolves "../exp/api/vm/..." against it).
 *
 * Vouchers: it keeps the vouchers that a test issues (by code, with an id; none otherwise),
 * validates them (GET validate?code&keycode) and redeems each once (POST redeem with code,
 * order_id, vm_id); the stage 2 of a redeem records which order and machine took the voucher.
 *
 * Orders: order/update (form order_id, mobile) records the customer's e-receipt number for the order.
 */
public final class OperatorApiServer {

    public static final String HOST = "order-api.example";
    private static final String API = "/i3d/exp/api/vm/";

    private OperatorApiServer() { }

    public static void install() {
        installVouchers();
        installOrderUpdate();
    }

    // ---- vouchers: ../exp/api/vm/voucher/{validate,redeem} ----

    private static final class Voucher {
        final String id, code;
        String redeemedBy;

        Voucher(String id, String code) { this.id = id; this.code = code; }
    }

    private static final Map<String, Voucher> vouchers = new LinkedHashMap<>();

    private static void installVouchers() {
        StubServers.route(HOST, API + "voucher/validate", r -> validate(r.param("code")));
        StubServers.route(HOST, API + "voucher/redeem", r -> redeem(r.form("code"), r.form("order_id"), r.form("vm_id")));
    }

    /** Issues a voucher; a redeemed one (redeemedBy an order id) can't be redeemed again. */
    public static synchronized void issue(String code, String id, String redeemedBy) {
        Voucher v = new Voucher(id, code);
        v.redeemedBy = redeemedBy;
        vouchers.put(code, v);
    }

    public static synchronized void clearVouchers() {
        vouchers.clear();
    }

    private static synchronized StubServers.Reply validate(String code) {
        Voucher v = vouchers.get(code);
        if (v == null) return reply("NOT_FOUND", "Voucher " + code + " is not valid.", "");
        if (v.redeemedBy != null) return reply("REDEEMED", "Voucher " + code + " has already been redeemed.", "");
        return reply("OK", "Voucher " + code + " is valid.", "");
    }

    private static synchronized StubServers.Reply redeem(String code, String orderId, String vmId) {
        Voucher v = vouchers.get(code);
        if (v == null) return reply("NOT_FOUND", "Voucher " + code + " is not valid.", "");
        if (v.redeemedBy != null) return reply("REDEEMED", "Voucher " + code + " has already been redeemed.", "");
        v.redeemedBy = orderId;
        return reply("OK", "Voucher " + code + " redeemed.",
                ",\"voucher\":{\"id\":\"" + v.id + "\",\"code\":\"" + v.code + "\"}"
                + ",\"stage_2\":{\"voucher_id\":\"" + v.id + "\",\"code\":\"" + v.code + "\",\"order_id\":\"" + orderId
                + "\",\"vm_id\":\"" + vmId + "\",\"status\":\"REDEEMED\"}");
    }

    private static StubServers.Reply reply(String status, String message, String more) {
        return StubServers.Reply.json("{\"status\":\"" + status + "\",\"message\":\"" + message + "\"" + more + "}");
    }

    // ---- orders: ../exp/api/vm/order/update ----

    private static final Map<String, List<String>> customerNumbers = new ConcurrentHashMap<>();

    private static void installOrderUpdate() {
        StubServers.route(HOST, API + "order/update", r -> {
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
