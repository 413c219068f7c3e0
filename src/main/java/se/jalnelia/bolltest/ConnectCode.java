package se.jalnelia.bolltest;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A short code that the camera lookup turns into the tracking server's
 * address and camera name. Accepts a bare code, a link carrying one, or
 * whatever the lookup answers in.
 */
final class ConnectCode {

    private ConnectCode() {
    }

    /** The camera lookup endpoint. */
    static final String LOOKUP = "https://www.results.example/tracking?camera=";

    /** A code is 5-12 digits. */
    static boolean valid(String code) {
        // Surrounding whitespace is allowed, so callers trim before using the code.
        return code != null && code.trim().matches("\\d{5,12}");
    }

    /** A code from a scanned link, or null if none is in it. */
    static String fromLink(Uri u) {
        if (u == null) return null;
        String scheme = u.getScheme(), host = u.getHost();
        // Accepts the bolltest scheme, or an http(s) link whose host ends in results.example.
        boolean ours = "bolltest".equalsIgnoreCase(scheme)
                || (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null && host.toLowerCase().endsWith("results.example"));
        if (!ours) return null;
        // Query keys are tried in this order, and the first valid value wins. Otherwise the last
        // path segment is tried.
        for (String k : new String[]{"kod", "code", "camera", "c"}) {
            String v = u.getQueryParameter(k);
            if (valid(v)) return v.trim();
        }
        String seg = u.getLastPathSegment();
        return valid(seg) ? seg.trim() : null;
    }

    private static final String[] URL_KEYS = {"url", "server", "ws", "wss", "websocket",
            "address", "adress", "server_url", "ws_url"};
    private static final String[] NAME_KEYS = {"name", "camera", "camera_name", "cameraName", "kamera", "namn"};
    /**
     * The URL ends at whitespace, quotes, comma, semicolon, pipe or angle brackets, so a URL
     * quoted inside text is cut cleanly.
     */
    private static final Pattern WS = Pattern.compile(
            "wss?://[^\\s\"',;|<>]+", Pattern.CASE_INSENSITIVE);

    /**
     * URL and name out of a lookup answer, or the reason there is none. The
     * reason reaches the user, so it should tell them enough to fix it.
     *
     * Accepts a JSON object, key=value lines, or free text around a URL.
     */
    static String[] parse(String body) {
        String b = body == null ? "" : body.trim();
        if (b.isEmpty()) throw new IllegalArgumentException("tomt svar");
        String url = null, name = null;
        if (b.startsWith("{")) {
            Map<String, Object> m = MiniJson.parseObject(b);
            Object err = m.get("error");
            // The first key in list order holding a string wins. Values that are not strings are
            // skipped.
            for (String k : URL_KEYS) if (url == null && m.get(k) instanceof String)
                url = ((String) m.get(k)).trim();
            for (String k : NAME_KEYS) if (name == null && m.get(k) instanceof String)
                name = ((String) m.get(k)).trim();
            // An error field only matters when no URL was found. A URL next to an error still
            // succeeds.
            if (url == null && err != null) // pass on the server's own error message
                throw new IllegalArgumentException(String.valueOf(err));
        } else {
            // Keys compare case-insensitively, and the first occurrence wins. Lines without '=',
            // or starting with it, are ignored.
            for (String line : b.split("[\\r\\n]+")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    String k = line.substring(0, eq).trim().toLowerCase();
                    String v = line.substring(eq + 1).trim();
                    for (String u : URL_KEYS) if (k.equals(u.toLowerCase()) && url == null) url = v;
                    for (String n : NAME_KEYS) if (k.equals(n.toLowerCase()) && name == null) name = v;
                }
            }
            if (url == null) {
                Matcher m = WS.matcher(b);
                if (m.find()) {
                    url = m.group();
                    // the first token next to the URL is taken as the name
                    String rest = b.substring(0, m.start()) + " " + b.substring(m.end());
                    for (String tok : rest.trim().split("[\\s,;|]+"))
                        if (!tok.isEmpty()) {
                            name = tok;
                            break;
                        }
                }
            }
        }
        // Checked for every format, so a URL with any other scheme, such as http, is rejected.
        if (url == null || !url.matches("(?i)wss?://.+"))
            throw new IllegalArgumentException("ingen serveradress i svaret");
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("inget kameranamn i svaret");
        return new String[]{url, name};
    }

    /**
     * The code's tracking server address and name, from the camera lookup.
     *
     * @return {address, name}
     * @throws IOException the request failed or the server rejected the code
     */
    static String[] lookup(String code) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                LOOKUP + Uri.encode(code.trim())).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        try {
            int status = conn.getResponseCode();
            // Error statuses deliver their body on the error stream, which may be null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The body is read, which closes the stream, before the status is judged.
            String body = in == null ? "" : read(in);
            if (status == 404) throw new IOException("koden finns inte");
            if (status >= 400) throw new IOException("servern svarade " + status);
            try {
                return parse(body);
            } catch (IllegalArgumentException e) {
                // parse's message becomes the IOException message, so it still reaches the user.
                throw new IOException(e.getMessage());
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) > 0 && o.size() < 65536) o.write(buf, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return o.toString(StandardCharsets.UTF_8.name());
        }
    }
}
