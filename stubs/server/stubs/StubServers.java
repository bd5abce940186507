package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app calls at fixed hosts (stubs/hosts sends every one of them
 * to this machine). Plain http listens on 127.0.0.1:80 and :9090, https on 127.0.0.1:443 with the
 * certificate that tools/stub-tls.sh makes. Each stand-in routes a host and path prefix to a
 * {@link Handler}; every request is recorded so that a run or a test can see what the app sent.
 * Plain JDK code: it runs outside Robolectric's sandbox, once per JVM.
 */
public final class StubServers {

    /** One request as the app sent it. */
    public static final class Request {
        public final String host, method, path, query, body, contentType;

        Request(String host, String method, String path, String query, String body, String contentType) {
            this.host = host; this.method = method; this.path = path;
            this.query = query == null ? "" : query; this.body = body; this.contentType = contentType;
        }

        /** A value from the query string. */
        public String param(String name) { return decode(query).get(name); }

        /** A value from a url-encoded form body. */
        public String form(String name) { return decode(body).get(name); }

        @Override public String toString() {
            return method + " " + host + path + (query.isEmpty() ? "" : "?" + query)
                    + (body.isEmpty() ? "" : "  body: " + body);
        }
    }

    /** What a stand-in answers. */
    public static final class Reply {
        public final int status; public final String contentType, body;

        public Reply(int status, String contentType, String body) {
            this.status = status; this.contentType = contentType; this.body = body;
        }
        public static Reply json(String body) { return new Reply(200, "application/json", body); }
        public static Reply text(String body) { return new Reply(200, "text/plain", body); }
    }

    public interface Handler { Reply handle(Request request) throws Exception; }

    private static final Map<String, Handler> routes = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static boolean started;

    private StubServers() { }

    /** Starts the servers once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            for (int port : new int[] {80, 9090}) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                serve(http);
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            serve(https);
            CmsServer.install();
            KioskServer.install();
            VendingLogServer.install();
            OperatorApiServer.install();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers could not start: " + e, e);
        }
    }

    /** Sends the requests for host (and paths under pathPrefix) to handler; the longest prefix wins. */
    public static void route(String host, String pathPrefix, Handler handler) {
        routes.put(host + pathPrefix, handler);
    }

    public static List<Request> requests() { return new ArrayList<>(requests); }

    /** The recorded requests to host whose path starts with pathPrefix. */
    public static List<Request> requests(String host, String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (r.host.equals(host) && r.path.startsWith(pathPrefix)) out.add(r);
        return out;
    }

    public static void clearRequests() { requests.clear(); }

    public static Map<String, String> decode(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void serve(HttpServer server) {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StubServers::exchange);
        server.start();
    }

    private static void exchange(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            if (host.equals("localhost") || host.equals("127.0.0.1")) {
                host = "localhost:" + ex.getLocalAddress().getPort();
            }
            Request req = new Request(host, ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), read(ex.getRequestBody()),
                    ex.getRequestHeaders().getFirst("Content-Type"));
            requests.add(req);
            Handler handler = null;
            int best = -1;
            synchronized (routes) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    String key = e.getKey();
                    if ((host + req.path).startsWith(key) && key.length() > best) {
                        best = key.length();
                        handler = e.getValue();
                    }
                }
            }
            Reply reply;
            try {
                reply = handler == null ? new Reply(404, "text/plain", "no stand-in for " + host + req.path)
                        : handler.handle(req);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", String.valueOf(e));
            }
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
            ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
