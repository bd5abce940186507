package stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServers.Reply;
import stubs.StubServers.Request;

/**
 * Stand-in for the GKash payment API (https://api.gkash.my): the e-wallet charge
 * (/api/payment/submit) and the payment query (/api/payment/query). Each checks the posted form:
 * every field present, a known merchant (CID) and the signature, the SHA-512 hex (128 characters)
 * of "KEY;CID;CARTID;AMOUNT;CURRENCY" in upper case with the amount's dot removed and the merchant's
 * key. A charge also refuses a wallet code with spaces or control characters. As a billing
 * stand-in it takes no money: a charge is declined and a query finds no payment unless a test's
 * own call ({@link #setPaid}) has set that cart id paid. Replies carry the fields the app reads.
 */
public final class GKashServer {

    /** Merchant ids and their signature keys (the app's placeholder merchant). */
    private static final Map<String, String> KEYS = Map.of("YOUR_GKASH_CID", "YOUR_GKASH_SIGNATURE_KEY");
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** Cart ids charged here, with the payment order id (POID) each got. */
    private static final Map<String, String> charged = new ConcurrentHashMap<>();
    private static final AtomicInteger nextPo = new AtomicInteger(1);

    private GKashServer() { }

    public static void install() {
        StubServers.route("api.gkash.my", "/api/payment/submit", GKashServer::charge);
        StubServers.route("api.gkash.my", "/api/payment/query", GKashServer::query);
    }

    // --- calls for tests ---

    /** The payment of this cart id goes through: a charge for it is approved, a query finds it paid. */
    public static void setPaid(String cartId) { paid.add(cartId); }

    /** Forgets the paid cart ids and the charges. */
    public static void reset() {
        paid.clear();
        charged.clear();
    }

    // --- routes ---

    private static Reply charge(Request r) {
        String cid = r.form("CID"), cart = r.form("v_cartid"), amount = r.form("v_amount"), cur = r.form("v_currency");
        String error = check(r, new String[] {"version", "CID", "v_currency", "v_amount", "v_cartid", "signature",
                "wechatauthcode", "terminalID"}, cid, cart, amount, cur);
        String code = r.form("wechatauthcode");
        if (error == null && (code.length() > 64 || !code.matches("\\p{Graph}+"))) error = "Invalid e-wallet code";
        String status, description, poid = "";
        if (error != null) {
            status = "99 - Rejected";
            description = error;
        } else if (paid.contains(cart)) {
            poid = charged.computeIfAbsent(cart, c -> newPoid());
            status = "88 - Transferred";
            description = "Payment approved";
        } else {
            charged.putIfAbsent(cart, "");
            status = "66 - Failed";
            description = "Payment declined by the e-wallet";
        }
        System.out.println("GKash stand-in: charge of cart " + cart + ", " + amount + " " + cur + ": " + status + ", " + description);
        return Reply.json("{" + field("CID", cid) + "," + field("cartid", cart) + "," + field("currency", cur) + ","
                + field("amount", amount) + "," + field("POID", poid) + "," + field("PaymentType", "E-WALLET") + ","
                + field("status", status) + "," + field("description", description) + ","
                + field("signature", error == null ? signature(cid, cart, amount, cur) : "") + "}");
    }

    private static Reply query(Request r) {
        String cid = r.form("CID"), cart = r.form("cartid"), amount = r.form("amount"), cur = r.form("currency");
        String error = check(r, new String[] {"version", "CID", "cartid", "amount", "currency", "signature"},
                cid, cart, amount, cur);
        String status, description, poid = "";
        if (error != null) {
            status = "99 - Rejected";
            description = error;
        } else if (paid.contains(cart)) {
            poid = charged.compute(cart, (c, po) -> po == null || po.isEmpty() ? newPoid() : po);
            status = "88 - Transferred";
            description = "Payment found";
        } else if (charged.containsKey(cart)) {
            status = "66 - Failed";
            description = "Payment declined by the e-wallet";
        } else {
            status = "11 - Not Found";
            description = "No payment for this cart id";
        }
        System.out.println("GKash stand-in: query of cart " + cart + ": " + status + ", " + description);
        return Reply.json("{" + field("status", status) + "," + field("CID", cid) + "," + field("POID", poid) + ","
                + field("cartid", cart) + "," + field("amount", amount) + "," + field("currency", cur) + ","
                + field("description", description) + "," + field("refundstatus", "") + ","
                + field("refundamount", "") + "," + field("refunddate", "") + ","
                + field("PaymentType", poid.isEmpty() ? "" : "E-WALLET") + "}");
    }

    /** What is wrong with the form, or null. */
    private static String check(Request r, String[] fields, String cid, String cart, String amount, String cur) {
        for (String f : fields) {
            String v = r.form(f);
            if (v == null || v.isEmpty()) return "Missing field " + f;
        }
        if (!KEYS.containsKey(cid)) return "Unknown merchant " + cid;
        if (!signature(cid, cart, amount, cur).equals(r.form("signature"))) return "Invalid signature";
        return null;
    }

    static String signature(String cid, String cart, String amount, String currency) {
        String text = (KEYS.get(cid) + ";" + cid + ";" + cart + ";" + amount.replace(".", "") + ";" + currency)
                .toUpperCase();
        try {
            byte[] d = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0128x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newPoid() {
        return String.format("PO%08d", nextPo.getAndIncrement());
    }

    private static String field(String name, String value) {
        String v = value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + name + "\":\"" + v + "\"";
    }
}
