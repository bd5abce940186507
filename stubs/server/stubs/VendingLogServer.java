package stubs;

/**
 * Stand-in for the vending app's log back ends: the i3D vending API's payment, dispense and
 * progress logs (http://localhost:9090/i3d/vending/api/...), the app-log host (applogs.example)
 * and the page beacon (monitor.example). They take each entry in the query string of a POST and
 * answer with a plain acknowledgement; StubServers records what they receive.
 */
public final class VendingLogServer {

    private VendingLogServer() { }

    public static void install() {
        StubServers.Handler ack = request -> StubServers.Reply.text("OK");
        StubServers.route("localhost:9090", "/i3d/vending/api/", ack);
        StubServers.route("applogs.example", "/content/0184/api/app_logs.php", ack);
        StubServers.route("monitor.example", "/api/beacon", ack);
    }
}
