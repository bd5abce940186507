package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServers.Reply;
import stubs.StubServers.Request;

/**
 * Stand-in for the corporate pantry API's QR verification (sale/verify_qr_code at
 * vending-api.example/pantry/... and, for the debug screen, api.vending.example/dgb/pantry/...).
 * It reads the posted form (qr_code_data, keycode, order_id, order_data, value) and answers
 * {status, message, payment_id, staff_verified, staff{fullname, email}, company{name},
 * payment_status, transaction_id}. As a payment service it pays nothing by itself: a QR is refused
 * (payment_status "0") unless a test's own call ({@link #register}) has registered it for a staff
 * member; then the sale is approved with payment_status "77" and new payment and transaction ids.
 */
public final class PantryServer {

    private static final Map<String, String[]> staff = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private PantryServer() { }

    public static void install() {
        StubServers.route("vending-api.example", "/pantry/api/public/api/sale/verify_qr_code", PantryServer::verify);
        StubServers.route("api.vending.example", "/dgb/pantry/api/public/api/sale/verify_qr_code", PantryServer::verify);
    }

    // --- calls for tests ---

    /** The QR becomes a valid pantry QR of this staff member. */
    public static void register(String qr, String fullname, String email, String company) {
        staff.put(qr, new String[] {fullname, email, company});
    }

    public static void reset() { staff.clear(); }

    // --- routes ---

    private static Reply verify(Request r) {
        String refusal = null;
        for (String f : new String[] {"qr_code_data", "keycode", "order_id", "order_data", "value"}) {
            if (r.form(f) == null) refusal = "Missing field " + f;
        }
        if (refusal == null && !r.form("value").matches("\\d+(\\.\\d+)?")) refusal = "Invalid value " + r.form("value");
        String[] who = refusal == null ? staff.get(r.form("qr_code_data")) : null;
        if (refusal == null && who == null) refusal = "Invalid pantry QR code";
        System.out.println("pantry stand-in: QR " + r.form("qr_code_data") + ", order " + r.form("order_id")
                + ", RM " + r.form("value") + ": " + (refusal != null ? "refused, " + refusal : "approved for " + who[0]));
        if (refusal != null) {
            return Reply.json("{\"status\":\"0\"," + field("message", refusal) + ",\"payment_id\":null,"
                    + "\"staff_verified\":false,\"staff\":null,\"company\":null,\"payment_status\":\"0\","
                    + "\"transaction_id\":null}");
        }
        int id = nextId.getAndIncrement();
        return Reply.json("{\"status\":\"1\"," + field("message", "Payment of RM " + r.form("value") + " approved") + ","
                + field("payment_id", "PP" + id) + ",\"staff_verified\":true,"
                + "\"staff\":{" + field("fullname", who[0]) + "," + field("email", who[1]) + "},"
                + "\"company\":{" + field("name", who[2]) + "},\"payment_status\":\"77\","
                + field("transaction_id", "TX" + r.form("order_id") + "-" + id) + "}");
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
