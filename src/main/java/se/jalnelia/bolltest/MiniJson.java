/*
 * Reads one JSON object from text into a tree of LinkedHashMap, ArrayList, Double, String, Boolean
 * and null, and writes such trees back to JSON text. Reading is recursive descent: parseObject
 * makes an instance whose cursor walks the text while value, string, space, peek and expect each
 * advance it past what they consume. Any malformed input ends in an IllegalArgumentException that
 * carries the cursor position. The static accessors pull typed values out of a parsed map and
 * yield null or a fallback when the map, the key or the type does not fit.
 */
package se.jalnelia.bolltest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer. Objects read as LinkedHashMap, arrays as
 * ArrayList, numbers as Double.
 */
final class MiniJson {

    /**
     * The whole input, held unchanged while the cursor below moves through it.
     */
    private final String s;
    /**
     * Cursor into s; every reader leaves it just after what it consumed, and bad reports it as the
     * error position.
     */
    private int i;

    private MiniJson(String s) { this.s = s; }

    /** One JSON object; IllegalArgumentException on anything else. */
    static Map<String, Object> parseObject(String text) {
        if (text == null) throw new IllegalArgumentException("ingen text");
        MiniJson p = new MiniJson(text);
        p.space();
        if (p.i >= text.length() || text.charAt(p.i) != '{') throw p.bad("väntade {");
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) p.value();
        p.space();
        // Only trailing whitespace may follow the object, so "{} x" fails here rather than being
        // silently cut off.
        if (p.i != text.length()) throw p.bad("text efter objektet");
        return m;
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof String ? (String) v : null;
    }

    /**
     * A value of another type also gives the fallback, so {"n":"3"} yields fallback, not 3.
     */
    static double num(Map<String, Object> m, String key, double fallback) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : fallback;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : null;
    }

    /** A number as JSON: whole when asked or when it has no fraction; null when not finite. */
    static void number(StringBuilder b, double v, boolean asInteger) {
        // Non-whole values print through Double's own text, so 3.0 gives "3" and 2.5 gives "2.5",
        // while 1e20 is at or above the 1e15 bound and prints as "1.0E20". With asInteger,
        // Math.round turns 2.5 into 3.
        if (Double.isNaN(v) || Double.isInfinite(v)) b.append("null");
        else if (asInteger || (v == Math.rint(v) && Math.abs(v) < 1e15)) b.append(Math.round(v));
        else b.append(v);
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof String) quote(b, (String) o);
        else if (o instanceof Boolean) b.append(o);
        else if (o instanceof Number) number(b, ((Number) o).doubleValue(), false);
        else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its text.
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object e : (List<?>) o) {
                if (!first) b.append(',');
                first = false;
                write(b, e);
            }
            b.append(']');
        } else throw new IllegalArgumentException("kan inte skriva " + o.getClass().getSimpleName());
    }

    private static void quote(StringBuilder b, String t) {
        b.append('"');
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    private Object value() {
        space();
        if (i >= s.length()) throw bad("texten tar slut");
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            space();
            // peek consumes the closing brace, so an empty object returns at once and the loop
            // always sees at least one key.
            if (peek('}')) return m;
            do {
                space();
                if (i >= s.length() || s.charAt(i) != '"') throw bad("väntade nyckel");
                String k = string();
                space();
                expect(':');
                // A repeated key replaces the earlier value but keeps the first key's place in the
                // LinkedHashMap's order.
                m.put(k, value());
                space();
            } while (peek(','));
            expect('}');
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            space();
            if (peek(']')) return l;
            do { l.add(value()); space(); } while (peek(','));
            expect(']');
            return l;
        }
        if (c == '"') return string();
        // Literals are matched by prefix alone; text glued on after them, as in "truex", fails
        // later at the enclosing separator or end check.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        try {
            return Double.valueOf(s.substring(start, i));
        } catch (NumberFormatException e) {
            // Rewinds so the error points at the start of the bad value, not past it.
            i = start;
            throw bad("okänt värde");
        }
    }

    private String string() {
        // Steps over the opening quote, which the caller has already checked.
        i++;
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw bad("strängen tar slut");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw bad("strängen tar slut");
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (i + 4 > s.length()) throw bad("kort \\u");
                    // Takes exactly four hex digits as one char; a character beyond 16 bits
                    // arrives as two escapes and is appended as two chars.
                    try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                    catch (NumberFormatException x) { throw bad("fel \\u"); }
                    i += 4;
                    break;
                // Unlisted escapes keep the escaped character, so \" \\ and \/ give the quote, the
                // backslash and the slash.
                default: b.append(e);
            }
        }
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean peek(char c) {
        // Consumes the character only on a match, so callers can test for a separator without
        // losing position.
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) {
        space();
        if (!peek(c)) throw bad("väntade " + c);
    }

    private IllegalArgumentException bad(String why) {
        return new IllegalArgumentException("felaktig JSON vid " + i + ": " + why);
    }
}
