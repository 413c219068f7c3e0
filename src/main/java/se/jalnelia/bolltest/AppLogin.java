package se.jalnelia.bolltest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login with a camera code, and the plain HTTP calls around it.
 * POST-only, JSON in, JSON out.
 */
final class AppLogin {
    static final String URL = "https://www.jalnelia.se/tracking?tracking_app";

    private AppLogin() {}

    static String newDeviceId() {
        return UUID.randomUUID().toString();
    }

    /** Trade the code for the camera list. A {@code wantedId} of 0 or less takes whatever the server opens on. */
    static Login login(String url, String code, String deviceId, String version, int wantedId)
            throws IOException {
        Map<String, Object> body = body("login", code, deviceId, version);
        // Without a positive id the "id" key is left out entirely.
        if (wantedId > 0) body.put("id", wantedId);
        Login login = parseLogin(post(url, body));
        // The answer carries no code, so the code that was sent is stored on the result.
        login.code = code;
        return login;
    }

    /**
     * Say which camera this phone broadcasts. Returns the server's claim
     * value, 0 when it sends none.
     */
    static int claim(String url, String code, String deviceId, String version, int cameraId, boolean takeOver)
            throws IOException {
        Map<String, Object> body = body("claim", code, deviceId, version);
        body.put("id", cameraId);
        body.put("force", takeOver);
        Map<String, Object> r = post(url, body);
        return (int) MiniJson.num(r, "claim", 0);
    }

    /** Tell the server this phone still runs the camera. {@code claim} is the value {@link #claim} returned. */
    static void seen(String url, String code, String deviceId, String version, int cameraId, int claim)
            throws IOException {
        Map<String, Object> body = body("seen", code, deviceId, version);
        body.put("id", cameraId);
        body.put("claim", claim);
        post(url, body);
    }

    /** What login answers: who we are, and what we may point the phone at. */
    static final class Login {
        String code;
        int trackerId;
        String trackerName;
        /** The ws:// or wss:// server address the answer carries; else null. */
        String server;
        /** The selected camera; the first camera when the server's id is not in the list. */
        int id;
        final List<Camera> cameras = new ArrayList<>();

        Camera camera(int cameraId) {
            for (Camera c : cameras) if (c.id == cameraId) return c;
            return null;
        }
    }

    static final class Camera {
        int id;
        String name;
        int order;
        String mode;
        String zone;
        /** Another phone broadcasts this camera right now. */
        boolean heldByOther;
        /** Seconds since that phone was last seen, null when unknown. */
        Integer seenAgo;

        @Override public String toString() {
            // The suffix appears only for held cameras. Without a known seenAgo, no parenthesis is
            // added.
            return name + (heldByOther ? " · används av en annan mobil" + ago(seenAgo, " (", ")") : "");
        }
    }

    static Login parseLogin(Map<String, Object> resp) throws IOException {
        Login login = new Login();
        Map<String, Object> tracker = MiniJson.obj(resp, "tracker");
        List<Object> cameras = MiniJson.list(resp, "cameras");
        // Without the tracker and the camera list the answer cannot be used.
        if (tracker == null || cameras == null) throw new IOException("oväntat svar från jalnelia.se");
        login.trackerId = (int) MiniJson.num(tracker, "id", 0);
        login.trackerName = MiniJson.str(tracker, "name");
        String server = MiniJson.str(resp, "server");
        login.server = server != null && server.trim().matches("(?i)wss?://.+") ? server.trim() : null;
        for (Object o : cameras) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> cm = (Map<String, Object>) o;
            Camera c = new Camera();
            c.id = (int) MiniJson.num(cm, "id", 0);
            c.name = MiniJson.str(cm, "name");
            c.order = (int) MiniJson.num(cm, "order", 0);
            c.mode = MiniJson.str(cm, "mode");
            c.zone = MiniJson.str(cm, "zone");
            // Only a literal true counts as held.
            c.heldByOther = Boolean.TRUE.equals(cm.get("held_by_other"));
            // A missing or non-numeric seen_ago gives null, and a fractional value is truncated by
            // intValue.
            c.seenAgo = cm.get("seen_ago") instanceof Number ? Integer.valueOf(((Number) cm.get("seen_ago")).intValue()) : null;
            // Entries with an id of 0 or less, or with no name, are dropped, so every kept camera
            // has a positive id and a name.
            if (c.id > 0 && c.name != null) login.cameras.add(c);
        }
        login.id = (int) MiniJson.num(resp, "id", 0);
        // Example: if the server picks 7 and the list holds 3 and 5, the id becomes 3. With an
        // empty list the server's id stays as sent, and camera(id) returns null.
        if (login.camera(login.id) == null && !login.cameras.isEmpty()) login.id = login.cameras.get(0).id;
        return login;
    }

    /**
     * The camera code out of plain digits, or out of a link that carries
     * it. Null when there is none.
     */
    static String codeFromText(String text) {
        if (text == null) return null;
        String t = text.trim();
        // Bare digits win. "123456" passes, but 4 or 13 digits fail here and in both patterns
        // below, because the digit run must end at &, #, / or the end.
        if (t.matches("\\d{5,12}")) return t;
        Matcher m = Pattern.compile("[?&](?:kod|code|camera|c)=(\\d{5,12})(?:[&#]|$)").matcher(t);
        if (m.find()) return m.group(1);
        // Example: ".../cam/1234567/?x=1" gives "1234567". The digits must be the last path
        // segment.
        m = Pattern.compile("/(\\d{5,12})/?(?:[?#].*)?$").matcher(t);
        return m.find() ? m.group(1) : null;
    }

    /** The server's error codes as readable text. */
    static String message(String error) {
        // Unknown codes come back unchanged, and null gets a generic text.
        if (error == null) return "okänt fel";
        switch (error) {
            case "invalid_code":   return "koden finns inte";
            case "camera_in_use":  return "kameran används av en annan mobil";
            case "taken_over":     return "kameran har tagits över av en annan mobil";
            case "unknown_camera": return "kameran finns inte längre";
            case "bad_request":    return "felaktig fråga";
            default:               return error;
        }
    }

    static String ago(Integer secs, String before, String after) {
        // Null or negative input gives "" without the before and after parts. Examples: 89 gives
        // "aktiv nyss", 150 rounds 2.5 to 3 min, 5400 gives 2 h, and 172800 gives 2 dagar.
        if (secs == null || secs < 0) return "";
        String s;
        if (secs < 90) s = "aktiv nyss";
        else if (secs < 3600) s = "aktiv för " + Math.round(secs / 60.0) + " min sedan";
        else if (secs < 172800) s = "aktiv för " + Math.round(secs / 3600.0) + " h sedan";
        else s = "aktiv för " + Math.round(secs / 86400.0) + " dagar sedan";
        return before + s + after;
    }

    private static Map<String, Object> body(String type, String code, String deviceId, String version) {
        // Insertion order is kept, so the keys go out as type, code, device_id, app_version and
        // then the caller's extras.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("code", code);
        m.put("device_id", deviceId);
        m.put("app_version", version);
        return m;
    }

    /**
     * POST one JSON body, read one JSON answer. An answer without "ok" is
     * {@link NotSupported} on a 404 or a 2xx status, else a plain
     * IOException; "ok": false becomes {@link Refused}.
     */
    static Map<String, Object> post(String endpoint, Map<String, Object> body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            byte[] out = MiniJson.write(body).getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode needs exactly out.length bytes, so the body is encoded once before
            // this and must not change afterwards.
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream o = c.getOutputStream()) { o.write(out); }
            int status = c.getResponseCode();
            // The error stream can be null on a 4xx or 5xx status, and that case is read as empty
            // text.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : read(in);
            Map<String, Object> m = null;
            // Only text that starts with "{" is parsed. A parse failure is swallowed, so an HTML
            // page or a cut-off body reaches the status check below instead of escaping as a
            // RuntimeException.
            try { if (text.trim().startsWith("{")) m = MiniJson.parseObject(text); } catch (RuntimeException ignore) {}
            if (m == null || !m.containsKey("ok")) {
                // Order matters here: an answer without "ok" on a 404 or any 2xx is NotSupported,
                // and every other status is a plain IOException.
                if (status != 404 && status / 100 != 2) throw new IOException("jalnelia.se svarade " + status);
                throw new NotSupported("jalnelia.se svarade " + status);
            }
            // Anything but a literal true, including false, a string or a missing value, counts as
            // a refusal. seen_ago is passed on only when it is a number.
            if (!Boolean.TRUE.equals(m.get("ok"))) {
                Object ago = m.get("seen_ago");
                throw new Refused(MiniJson.str(m, "error"),
                    ago instanceof Number ? Integer.valueOf(((Number) ago).intValue()) : null);
            }
            return m;
        } finally {
            // Runs on every path, including the Refused and NotSupported throws.
            c.disconnect();
        }
    }

    /** The server answered "ok": false. */
    static final class Refused extends IOException {
        final String error;
        final Integer seenAgo;
        Refused(String error, Integer seenAgo) {
            super(message(error));
            this.error = error;
            this.seenAgo = seenAgo;
        }
    }

    static final class NotSupported extends IOException {
        NotSupported(String why) { super(why); }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) > 0 && b.size() < 256 * 1024) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
