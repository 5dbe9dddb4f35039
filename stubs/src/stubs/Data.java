// Starting data of the local stand-in for the app's backend and the VietQR service (made-up test
// data read from stubs/data, not the real services' data). Immutable once loaded.
package stubs;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import org.json.*;

final class Data {
    final JSONObject config;          // defaultPassword, hotlineZalo, bank account, timeouts
    final JSONArray packages;         // service packages as the registry lists them
    final JSONArray banks;            // VietQR bank list
    final JSONObject fines;           // traffic-fine records keyed by plate
    final Map<String, String> fileIds = new HashMap<>();        // offer name -> file id
    final Map<String, byte[]> fileBytes = new HashMap<>();      // offer name -> content

    Data(Path dir) throws JSONException {
        config = new JSONObject(read(dir.resolve("config.json")));
        packages = new JSONArray(read(dir.resolve("packages.json")));
        banks = new JSONArray(read(dir.resolve("banks.json")));
        fines = new JSONObject(read(dir.resolve("traffic-fines.json")));
        JSONArray shared = new JSONArray(read(dir.resolve("shared-files.json")));
        for (int i = 0; i < shared.length(); i++) {
            JSONObject f = shared.getJSONObject(i);
            fileIds.put(f.getString("name"), f.getString("id"));
            fileBytes.put(f.getString("name"), f.has("content")
                    ? f.getString("content").getBytes(StandardCharsets.UTF_8)
                    : bytes(dir.resolve(f.getString("file"))));
        }
    }

    JSONObject pkg(String name) throws JSONException {
        for (int i = 0; i < packages.length(); i++)
            if (packages.getJSONObject(i).getString("name").equals(name)) return packages.getJSONObject(i);
        throw new IllegalStateException("data: unknown package " + name);
    }

    /** "+84 912 345 678", "0912.345.678" -> "0912345678"; null when it does not look like a phone number. */
    static String phone(String raw) {
        String p = raw == null ? "" : raw.replaceAll("[\\s.\\-()]", "");
        if (p.startsWith("+84")) p = "0" + p.substring(3);
        return p.matches("0\\d{9,10}") ? p : null;
    }

    private static String read(Path p) { return new String(bytes(p), StandardCharsets.UTF_8); }

    private static byte[] bytes(Path p) {
        try { return Files.readAllBytes(p); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
