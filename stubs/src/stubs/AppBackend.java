// Local stand-in for the app's backend: the device service (https://api.device-service.example/api/v1:
// devices, activation by a paid phone, passwords, pairing codes, FCM tokens, file sharing, traffic
// fines) and the registry (https://api.registry.example/api/v1: packages, bank account, phone check).
// A test double with made-up data and in-memory state, not the real service.
package stubs;

import static stubs.BackendStub.Reply.fail;
import static stubs.BackendStub.Reply.ok;
import static stubs.BackendStub.obj;

import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;
import stubs.BackendStub.Reply;

final class AppBackend {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-stub-timer"); t.setDaemon(true); return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String DEVICE_OPS = "GET (status|traffic-fines|file-share/download)"
            + "|POST (activate-by-phone|verify-password|change-password|fcm-token|pairing-code|file-share/respond)";

    private static final class Device {
        final String id;
        String status = "INACTIVE", password, fcmToken, pairingCode;
        Instant pairingExpires;
        JSONObject car = new JSONObject();    // the paid-phone record that activated it
        JSONObject mainPkg, vipPkg;
        LocalDateTime activatedAt, mainExpires, vipExpires;
        Device(String id, String password) { this.id = id; this.password = password; }
    }

    private static final class Share {
        final String id, deviceId, fileName;
        String state = "PENDING"; // then APPROVED, DECLINED or EXPIRED
        Share(String id, String deviceId, String fileName) { this.id = id; this.deviceId = deviceId; this.fileName = fileName; }
    }

    final Data data;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    // No transfer can be confirmed here, so no phone is paid unless a test records it (recordPaidPhone).
    private final Map<String, JSONObject> paidPhones = new HashMap<>(); // normalized phone -> record
    private final Map<String, String> usedPhones = new HashMap<>(); // phone -> device that used it
    private boolean closed;

    AppBackend(Data data) { this.data = data; }

    synchronized void recordPaidPhone(String record) {
        try {
            JSONObject rec = new JSONObject(record);
            String phone = Data.phone(rec.getString("phone"));
            paidPhones.put(phone, rec);
            if (rec.has("usedBy")) usedPhones.put(phone, rec.getString("usedBy"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    synchronized void close() { closed = true; }

    // ---- https://api.registry.example/api/v1 ----

    synchronized Reply registry(String m, List<String> p, Map<String, String> query) throws JSONException {
        if (!m.equals("GET")) return null;
        switch (String.join("/", p)) {
            case "service-packages/public": return ok(data.packages);
            case "app-config/support":
                return ok(obj("bankId", data.config.getString("bankId"), "bankAccountNo", data.config.getString("bankAccountNo"),
                        "bankAccountName", data.config.getString("bankAccountName")));
            case "activation-phones/check":
                String phone = Data.phone(query.get("phone"));
                if (phone == null) return fail(400, "40003", "not a phone number");
                return ok(!paidPhones.containsKey(phone) && !usedPhones.containsKey(phone));
            default: return null;
        }
    }

    // ---- https://api.device-service.example/api/v1 ----

    synchronized Reply device(String m, List<String> p, JSONObject body) throws JSONException {
        if (m.equals("GET") && p.equals(List.of("app-config", "support"))) return ok(obj("hotlineZalo", data.config.getString("hotlineZalo")));
        if (m.equals("POST") && p.equals(List.of("devices", "register"))) {
            String id = nonBlank(body, "deviceId");
            if (!devices.containsKey(id)) devices.put(id, new Device(id, data.config.getString("defaultPassword")));
            return ok(status(devices.get(id)));
        }
        if (p.size() < 3 || !p.get(0).equals("devices")) return null;
        String op = m + " " + (p.size() == 5 && p.get(2).equals("file-share") ? "file-share/" + p.get(4) : p.size() == 3 ? p.get(2) : "");
        if (!op.matches(DEVICE_OPS)) return null;
        Device d = devices.get(p.get(1));
        if (d == null) return fail(404, "40401", "unknown device");
        switch (op) {
            case "GET status": return ok(status(d));
            case "POST activate-by-phone": return activate(d, body.getString("phone"));
            case "POST verify-password": return body.getString("password").equals(d.password) ? ok(null) : wrongPassword();
            case "POST change-password":
                if (!body.getString("currentPassword").equals(d.password)) return wrongPassword();
                if (!body.getString("newPassword").matches("\\d{6}")) return fail(400, "40002", "new password must be 6 digits");
                d.password = body.getString("newPassword");
                return ok(null);
            case "POST fcm-token": d.fcmToken = nonBlank(body, "token"); return ok(null);
            case "POST pairing-code":
                if (!body.getString("password").equals(d.password)) return wrongPassword();
                long ttl = data.config.getLong("pairingCodeTtlSeconds");
                d.pairingCode = String.format("%06d", RANDOM.nextInt(1_000_000));
                d.pairingExpires = Instant.now().plusSeconds(ttl);
                return ok(obj("pairingCode", d.pairingCode, "expiresIn", ttl));
            case "POST file-share/respond": return respond(d, p.get(3), body.getBoolean("approved"));
            case "GET file-share/download":
                Share s = shares.get(p.get(3));
                if (s == null || !s.deviceId.equals(d.id)) return fail(404, "40403", "unknown file-share request");
                if (!s.state.equals("APPROVED")) return fail(403, "40303", "file-share request not approved");
                return new Reply(200, "application/octet-stream", data.fileBytes.get(s.fileName), "");
            default: return trafficFines(d);
        }
    }

    private Reply activate(Device d, String rawPhone) throws JSONException {
        String phone = Data.phone(rawPhone);
        if (phone == null) return fail(400, "40003", "not a phone number");
        JSONObject rec = paidPhones.get(phone);
        if (rec == null) return fail(404, "40402", "no paid package for this phone");
        if (usedPhones.containsKey(phone)) return fail(409, "40901", "phone already used for an activation");
        usedPhones.put(phone, d.id);
        d.status = "ACTIVE";
        d.car = rec;
        // A package paid long ago counts from its payment, so it may have run out already.
        d.activatedAt = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).minusMonths(rec.optInt("paidMonthsAgo", 0));
        d.mainPkg = data.pkg(rec.getString("package"));
        d.mainExpires = d.activatedAt.plusMonths(d.mainPkg.getInt("durationMonths"));
        d.vipPkg = rec.has("vipPackage") ? data.pkg(rec.getString("vipPackage")) : null;
        d.vipExpires = d.vipPkg == null ? null : d.activatedAt.plusMonths(d.vipPkg.getInt("durationMonths"));
        return ok(status(d));
    }

    private Reply respond(Device d, String requestId, boolean approved) {
        Share s = shares.get(requestId);
        if (s == null || !s.deviceId.equals(d.id)) return fail(404, "40403", "unknown file-share request");
        if (s.state.equals("EXPIRED")) return fail(410, "41001", "file-share request expired");
        if (!s.state.equals("PENDING")) return fail(409, "40902", "file-share request already answered");
        s.state = approved ? "APPROVED" : "DECLINED";
        // The phone uploads the file once the box has said yes; the backend announces it when it is in.
        if (approved) TIMER.schedule(() -> Mqtt.publish(d.id, obj("type", "FILE_SHARE_READY", "requestId", s.id,
                "fileId", data.fileIds.get(s.fileName), "fileName", s.fileName)), data.config.optLong("fileUploadSeconds", 1), TimeUnit.SECONDS);
        return ok(null);
    }

    private Reply trafficFines(Device d) throws JSONException {
        if (!d.status.equals("ACTIVE")) return fail(403, "40301", "device not activated");
        String plate = d.car.optString("licensePlate").toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (plate.isEmpty()) return fail(422, "42201", "device has no licence plate");
        JSONArray records = data.fines.optJSONArray(plate), violations = new JSONArray();
        int processed = 0, n = records == null ? 0 : records.length();
        for (int i = 0; i < n; i++) {
            JSONObject r = records.getJSONObject(i);
            boolean done = r.getBoolean("processed");
            if (done) processed++;
            violations.put(obj("time", r.getString("time"), "location", r.getString("location"), "behavior", r.getString("behavior"),
                    "status", done ? "Đã xử phạt" : "Chưa xử phạt", "resolutionStatus", done ? "processed" : "unprocessed",
                    "resolutionAgency", r.getString("resolutionAgency"), "resolutionAddress", r.getString("resolutionAddress"),
                    "resolutionPhone", r.getString("resolutionPhone")));
        }
        return ok(obj("displayPlate", plate.replaceFirst("^(\\d{2}[A-Z]{1,2})(\\d{3})(\\d{2})$", "$1-$2.$3"),
                "violationCount", n, "processedCount", processed, "unprocessedCount", n - processed,
                "violations", violations, "checkedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
    }

    private JSONObject status(Device d) throws JSONException {
        JSONObject o = obj("deviceId", d.id, "status", d.status, "pairingCode", pairingCode(d),
                "productName", d.car.opt("productName"), "licensePlate", d.car.opt("licensePlate"),
                "purchasedAtMeldetor", d.car.opt("purchasedAtMeldetor"),
                "warrantyExpiresAt", d.car.has("warrantyMonths") ? ISO.format(d.activatedAt.plusMonths(d.car.getInt("warrantyMonths"))) : null);
        if (d.mainPkg == null) return o.put("service", JSONObject.NULL);
        // The app allows a feature only when service.features lists it, and a VIP feature only while
        // the VIP block is active, so the VIP features are listed in both.
        Set<String> features = strings(d.mainPkg), vipFeatures = d.vipPkg == null ? Set.of() : strings(d.vipPkg);
        features.addAll(vipFeatures);
        return o.put("service", pkgJson(d.mainPkg, d.mainExpires, features)
                .put("vip", d.vipPkg == null ? JSONObject.NULL : pkgJson(d.vipPkg, d.vipExpires, vipFeatures)));
    }

    private static JSONObject pkgJson(JSONObject pkg, LocalDateTime expires, Set<String> features) throws JSONException {
        return obj("packageName", pkg.getString("name"), "expiresAt", ISO.format(expires),
                "active", expires.isAfter(LocalDateTime.now()), "features", new JSONArray(features));
    }

    // ---- for BackendStub's static API ----

    String offerFile(String deviceId, String offerName) {
        if (!data.fileIds.containsKey(offerName)) throw new IllegalArgumentException("no offered file named " + offerName);
        String id = UUID.randomUUID().toString();
        long ttl = data.config.optLong("fileShareExpiresSeconds", 60);
        CompletableFuture<Void> sent;
        synchronized (this) {
            shares.put(id, new Share(id, deviceId, offerName));
            sent = Mqtt.publish(deviceId, obj("type", "FILE_SHARE_REQUEST", "requestId", id, "expiresInSeconds", String.valueOf(ttl)));
        }
        TIMER.schedule(() -> expire(id), ttl, TimeUnit.SECONDS);
        sent.join();
        return id;
    }

    private synchronized void expire(String requestId) {
        Share s = shares.get(requestId);
        if (closed || !s.state.equals("PENDING")) return;
        s.state = "EXPIRED";
        Mqtt.publish(s.deviceId, obj("type", "FILE_SHARE_CANCELLED", "requestId", s.id));
    }

    synchronized String fcmToken(String deviceId) { Device d = devices.get(deviceId); return d == null ? null : d.fcmToken; }

    synchronized String shareState(String requestId) { Share s = shares.get(requestId); return s == null ? null : s.state; }

    synchronized String deviceStatus(String deviceId) { Device d = devices.get(deviceId); return d == null ? null : d.status; }

    synchronized String pairingCode(String deviceId) { Device d = devices.get(deviceId); return d == null ? null : pairingCode(d); }

    private static String pairingCode(Device d) {
        return d.pairingCode != null && Instant.now().isBefore(d.pairingExpires) ? d.pairingCode : null;
    }

    private static Reply wrongPassword() { return fail(401, "40101", "wrong password"); }

    private static String nonBlank(JSONObject body, String key) throws JSONException {
        String v = body.getString(key);
        if (v.isBlank()) throw new IllegalArgumentException(key + " is blank");
        return v;
    }

    private static Set<String> strings(JSONObject pkg) throws JSONException {
        JSONArray a = pkg.getJSONArray("features");
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }
}
