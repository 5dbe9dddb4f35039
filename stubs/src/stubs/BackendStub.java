// Local stand-in for the servers the app talks to: its backend (api.device-service.example,
// api.registry.example) and the VietQR service (api.vietqr.io, img.vietqr.io). It is a test double
// with made-up data, not the real services: one HTTPS server that routes on the Host header.
package stubs;

import com.sun.net.httpserver.*;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.management.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
    /** Lets a copy of this class in another class loader of the same JVM reach the copy that serves. */
    public interface ControlMBean { String run(String op, String[] args); }

    private static final String CONTROL = "stubs:type=BackendStub";
    private static HttpsServer server;
    private static volatile AppBackend backend;

    private BackendStub() {}

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) System.exit(1);
        Thread.currentThread().join();
    }

    /** Starts serving unless this copy already does; when the port is taken, another copy serves it. */
    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.getInteger("stub.port", 443);
        String address = System.getProperty("stub.bind", "127.0.0.1");
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; }));
            s.createContext("/", BackendStub::serve);
            backend();
            // Started from a daemon thread, so the dispatcher thread it makes is a daemon too and a
            // missing stop() does not keep a test JVM alive (main() blocks on its own).
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(CONTROL);
            if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
            mbs.registerMBean(new StandardMBean((ControlMBean) BackendStub::local, ControlMBean.class), name);
            log("serving on " + address + ":" + port + ", data " + dataDir());
        } catch (BindException e) {
            log("port " + port + " already bound; assuming another copy in this JVM serves it");
        } catch (Exception e) {
            throw new IllegalStateException("backend stub failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        try { ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(CONTROL)); } catch (Exception ignored) { }
        Mqtt.close();
    }

    /** Drops all state and reloads the data files. */
    public static void reset() { op("reset"); }

    /**
     * Records a phone whose package is paid: a JSON record (phone, package, vipPackage, licensePlate, productName,
     * purchasedAtMeldetor, warrantyMonths, paidMonthsAgo, usedBy). Tests only, after reset(); reset() drops it.
     */
    public static void recordPaidPhone(String record) { op("recordPaidPhone", record); }

    /** Offers a data file ("files offered for sharing") to a device as the phone would; returns the requestId. */
    public static String offerFile(String deviceId, String offerName) { return op("offerFile", deviceId, offerName); }

    /** Last FCM token the device registered, or null. */
    public static String fcmToken(String deviceId) { return op("fcmToken", deviceId); }

    /** PENDING, APPROVED, DECLINED or EXPIRED; null for an unknown request. */
    public static String shareState(String requestId) { return op("shareState", requestId); }

    /** The device's current unexpired pairing code, or null. */
    public static String pairingCode(String deviceId) { return op("pairingCode", deviceId); }

    /** INACTIVE or ACTIVE; null for an unknown device. */
    public static String deviceStatus(String deviceId) { return op("deviceStatus", deviceId); }

    // ---- plumbing ----

    record Reply(int status, String type, byte[] body, String code) {
        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), o.optString("code"));
        }
        static Reply ok(Object data) { return json(200, obj("code", "00000", "data", data)); }
        static Reply fail(int status, String code, String message) { return json(status, obj("code", code, "message", message)); }
    }

    /** A JSON object from key, value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void log(String msg) { System.err.println("[backend-stub] " + msg); }

    private static void serve(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            AppBackend b = backend();
            boolean api = path.startsWith("/api/v1/");
            r = switch (host) {
                case "api.device-service.example" -> api ? b.device(method, segments(path), body.isBlank() ? new JSONObject() : new JSONObject(body)) : null;
                case "api.registry.example" -> api ? b.registry(method, segments(path), query) : null;
                case "api.vietqr.io" -> VietQr.banks(b.data, method, path);
                case "img.vietqr.io" -> VietQr.image(b.data, method, path, query);
                default -> null;
            };
            if (r == null) r = Reply.fail(404, "40400", "no such endpoint");
        } catch (JSONException | IllegalArgumentException e) {
            r = Reply.fail(400, "40001", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Reply.fail(500, "50000", "stub error: " + e);
        }
        log(method + " https://" + host + ex.getRequestURI() + " -> " + r.status() + (r.code().isEmpty() ? "" : " " + r.code()));
        ex.getResponseHeaders().set("Content-Type", r.type());
        // One request per connection: the JDK's HTTPS server may leave a request that arrives on a kept-alive
        // connection unread.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (var out = ex.getResponseBody()) { out.write(r.body()); }
    }

    /** Path segments after /api/v1/, each percent-decoded. */
    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String seg : rawPath.substring("/api/v1/".length()).split("/"))
            if (!seg.isEmpty()) out.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            out.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    private static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(System.getProperty("stub.keystore", ".build/tls/server.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static Path dataDir() { return Path.of(System.getProperty("stub.data", "stubs/data")); }

    private static synchronized AppBackend backend() {
        if (backend == null) resetLocal();
        return backend;
    }

    private static synchronized void resetLocal() {
        AppBackend old = backend;
        try {
            backend = new AppBackend(new Data(dataDir()));
        } catch (JSONException e) {
            throw new IllegalStateException("bad data in " + dataDir(), e);
        }
        if (old != null) old.close();
    }

    /** Runs op here, or in the serving copy when this copy does not serve but another one does. */
    private static String op(String op, String... args) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(CONTROL);
            boolean here;
            synchronized (BackendStub.class) { here = server != null || !mbs.isRegistered(name); }
            if (here) return local(op, args);
            return (String) mbs.invoke(name, "run", new Object[] {op, args}, new String[] {String.class.getName(), String[].class.getName()});
        } catch (RuntimeMBeanException e) {
            throw e.getTargetException();
        } catch (JMException e) {
            throw new IllegalStateException("backend stub: " + op + " failed", e);
        }
    }

    private static String local(String op, String[] a) {
        if (op.equals("reset")) { resetLocal(); return null; }
        AppBackend b = backend();
        return switch (op) {
            case "recordPaidPhone" -> { b.recordPaidPhone(a[0]); yield null; }
            case "offerFile" -> b.offerFile(a[0], a[1]);
            case "fcmToken" -> b.fcmToken(a[0]);
            case "shareState" -> b.shareState(a[0]);
            case "pairingCode" -> b.pairingCode(a[0]);
            case "deviceStatus" -> b.deviceStatus(a[0]);
            default -> throw new IllegalArgumentException(op);
        };
    }
}
