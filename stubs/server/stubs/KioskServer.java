/*
 * Routes set up by install send every request into static state that all tests share, so reset is
 * needed between tests. api picks the script from the last path segment. payment_method.php and
 * printer_option.php always return the same three methods and one USB printer. With action=pay,
 * payment.php checks a scanned code before it looks up the order; otherwise it returns a pay URL
 * built from the method and order id. The queue's "current" value is the highest queue number of
 * any paid order. updateOrder checks only that a body and clientCode are present, and it stores
 * nothing.
 */
package stubs;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServers.Reply;
import stubs.StubServers.Request;

/**
 * Stand-in for the self-order kiosk's back ends: the process list (service.example), the shop API
 * under the launch's "domain" extra (shop.example, and the fixed cms.shop.example and
 * fmt.lorrirex.com: payment_method.php, printer_option.php, order.php, payment.php, queue.php), the
 * order upload (orders.example) and the order update after payment (ordering.example).
 * Uploaded orders get ids 1, 2, ... and queue numbers are handed out in turn. As a payment service
 * it answers unpaid and declines scanned codes unless a test's own call ({@link #setPaid},
 * {@link #approveCode}) has set the order paid or allowed the code.
 */
public final class KioskServer {

    /** An uploaded order. */
    public static final class Order {
        public final String id, body, queue;
        volatile boolean paid;

        Order(String id, String body, String queue) { this.id = id; this.body = body; this.queue = queue; }
    }

    private static final Map<String, Order> orders = new ConcurrentHashMap<>();
    private static final Set<String> approvedCodes = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger nextOrder = new AtomicInteger(1), nextQueue = new AtomicInteger(1);
    private static volatile String lastOrderId = "";
    private static volatile int served;
    /** Process type names with sequence_no 1, 2, ... */
    private static volatile String[] processes = {"payment", "print"};

    private KioskServer() { }

    public static void install() {
        StubServers.route("service.example", "/api/v1/fmt/process/list", r -> processList());
        StubServers.route("shop.example", "/", KioskServer::api);
        StubServers.route("cms.shop.example", "/staging/api/", KioskServer::api);
        StubServers.route("fmt.lorrirex.com", "/staging/i3D_CMS_v12/api/", KioskServer::api);
        StubServers.route("orders.example", "/content/0149/api/order.php", KioskServer::upload);
        StubServers.route("ordering.example", "/order/update", KioskServer::updateOrder);
    }

    // --- calls for tests ---

    public static void setProcesses(String... names) { processes = names; }

    public static void setPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        o.paid = true;
        if (o.queue != null) served = Math.max(served, Integer.parseInt(o.queue));
    }

    /** Lets a scanned payment code pay. */
    public static void approveCode(String code) { approvedCodes.add(code); }

    public static String lastOrderId() { return lastOrderId; }

    public static Order order(String id) { return orders.get(id); }

    /** Forgets the orders, queue numbers and codes; the process list goes back to its default. */
    public static void reset() {
        orders.clear();
        approvedCodes.clear();
        nextOrder.set(1);
        nextQueue.set(1);
        served = 0;
        lastOrderId = "";
        processes = new String[] {"payment", "print"};
    }

    // --- routes ---

    private static Reply processList() {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < processes.length; i++) {
            data.append(i == 0 ? "" : ",").append(String.format(
                    "{\"id\":\"%d\",\"fmt_process_id\":%d,\"process_type_name\":\"%s\",\"sequence_no\":%d}",
                    i + 1, i + 1, processes[i].trim(), i + 1));
        }
        return Reply.json("{\"ret\":1,\"data\":[" + data + "]}");
    }

    private static Reply api(Request r) {
        String script = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (script) {
            case "payment_method.php":
                return Reply.json("{\"status\":1,\"payment_method\":["
                        + method("1", "WeChat Pay", "wechat") + "," + method("2", "Alipay", "alipay") + ","
                        + method("3", "Scan to pay", "alibarpay") + "]}");
            case "printer_option.php":
                return Reply.json("{\"status\":1,\"printer\":[{\"id\":\"1\",\"description\":\"Receipt printer\","
                        + "\"ip\":\"\",\"type\":\"USB\",\"printer_status\":\"1\"}]}");
            case "order.php":
                return upload(r);
            case "queue.php":
                int n = nextQueue.getAndIncrement();
                return Reply.json("{\"status\":\"OK\",\"queue\":{\"id\":\"" + n + "\",\"data\":\"" + n
                        + "\",\"current\":\"" + served + "\"}}");
            case "payment.php":
                return "pay".equals(r.param("action")) ? pay(r) : status(r);
            default:
                return new Reply(404, "text/plain", "no such script " + script);
        }
    }

    private static String method(String id, String name, String value) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"value\":\"" + value
                + "\",\"status\":\"1\",\"description\":\"" + name + "\"}";
    }

    /** An order is the JSON array [order, details, attributes]; anything else gets order_id "0". */
    private static Reply upload(Request r) {
        String body = r.body.trim();
        String total = find(body, "\"grandTotal\"\\s*:\\s*([0-9.]+)");
        if (!body.startsWith("[") || total == null) return Reply.json("{\"order_id\":\"0\"}");
        String id = String.valueOf(nextOrder.getAndIncrement());
        orders.put(id, new Order(id, body, find(body, "\"queueData\"\\s*:\\s*\"(\\d+)\"")));
        lastOrderId = id;
        return Reply.json("{\"order_id\":\"" + id + "\"}");
    }

    private static Reply pay(Request r) {
        String method = r.param("method"), code = r.param("auth_code");
        Order o = orders.get(String.valueOf(r.param("order_id")));
        if (code != null) {
            if (!approvedCodes.contains(code)) return Reply.json("{\"ret\":0,\"msg\":\"payment code declined\"}");
            if (o != null) setPaid(o.id);
            return Reply.json("{\"ret\":1,\"msg\":\"paid\"}");
        }
        if (o == null) {
            return Reply.json("wechat".equals(method) ? "{\"ret\":1,\"msg\":\"no such order\"}"
                    : "{\"ret\":0,\"status\":0,\"msg\":\"no such order\",\"message\":\"no such order\"}");
        }
        String url = "https://pay.shop.example/" + method + "?order_id=" + o.id;
        if ("wechat".equals(method)) {
            return Reply.json("{\"ret\":0,\"msg\":{\"result_code\":\"SUCCESS\",\"return_code\":\"SUCCESS\","
                    + "\"code_url\":\"" + url + "\"}}");
        }
        return Reply.json("{\"ret\":1,\"status\":1,\"qrcode\":\"" + url + "\"}");
    }

    /** The status poll: a form body (order_id=..) or JSON ({"mode":"payment_response","order_id":..}). */
    private static Reply status(Request r) {
        String id = r.body.trim().startsWith("{") ? find(r.body, "\"order_id\"\\s*:\\s*\"?([^\",}]*)") : r.form("order_id");
        Order o = id == null ? null : orders.get(id);
        if (o == null) return Reply.json("{\"status\":\"0\",\"message\":\"no such order\"}");
        return Reply.json(o.paid ? "{\"status\":\"1\",\"message\":\"paid\",\"payment\":{\"payment_status\":\"1\"}}"
                : "{\"status\":\"2\",\"message\":\"waiting for payment\",\"payment\":{\"payment_status\":\"0\"}}");
    }

    private static Reply updateOrder(Request r) {
        if (r.body.trim().isEmpty() || r.param("clientCode") == null) {
            return Reply.json("{\"ret\":0,\"msg\":\"no order given\"}");
        }
        return Reply.json("{\"ret\":1,\"msg\":\"updated\"}");
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }
}
