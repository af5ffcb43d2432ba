/*
 * Turns JSON text into plain Java values and back with a small recursive-descent reader. parse
 * makes one Json over the text, and value() consumes it from the shared cursor i. value()
 * dispatches on the first non-space character to the object, array, string, literal or number
 * readers, and each of these leaves i just past what it read. obj, arr and str give typed views of
 * a parsed value, or null when it is of another kind. write turns maps, lists and scalars back
 * into text through quote.
 */
package com.dallerix.samples;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON with the JDK alone, so the importer jar needs no other library. Objects
 * become LinkedHashMaps (key order kept), arrays ArrayLists, whole numbers Long, other numbers
 * Double.
 */
final class Json {
    /**
     * The whole input. The cursor i only moves forward, except where number() resets it, and every
     * error message reports where it stands.
     */
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** Parses one JSON value; malformed text throws an IllegalArgumentException saying where. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.skipSpace();
        // Anything other than whitespace after the first value fails here, so "{} x" is rejected
        // at position 3.
        if (p.i < text.length()) throw p.error("unexpected text");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    /** The list itself, not a copy, so callers may add to it and write the whole value back. */
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : null; }

    /**
     * Gives null for a null map, a missing key and a JSON null alike. Other values go through
     * String.valueOf, so a Long 1 gives "1" and Boolean.TRUE gives "true".
     */
    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** A new mutable map from alternating keys and values. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // A trailing key with no value is dropped, a key that is not a String throws
        // ClassCastException, and a repeated key keeps its last value.
        for (int k = 0; k + 1 < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null; non-ASCII text is kept. */
    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    /**
     * Dispatches on the value's Java type and writes map keys through String.valueOf. An empty map
     * or list gives {} or [], and a Double read from 2e3 comes back as 2000.0.
     */
    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            String sep = "";
            for (Object e : (List<?>) o) { b.append(sep); write(e, b); sep = ","; }
            b.append(']');
        } else if (o instanceof String) {
            quote((String) o, b);
        } else {
            // Numbers, booleans and null print as Java prints them.
            b.append(String.valueOf(o));
        }
    }

    private static void quote(String t, StringBuilder b) {
        b.append('"');
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Bad JSON: " + what + " at position " + i);
    }

    /**
     * Character.isWhitespace is wider than JSON's four space characters, so the reader also
     * accepts, for example, a form feed between tokens.
     */
    private void skipSpace() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        skipSpace();
        // Empty or all-space input fails here at its length, so "" fails at position 0.
        if (i >= s.length()) throw error("unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            skipSpace();
            if (s.startsWith("}", i)) { i++; return m; }
            while (true) {
                skipSpace();
                if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                String key = string();
                skipSpace();
                expect(':');
                // A repeated key overwrites the earlier value but keeps the first key's place in
                // the LinkedHashMap's order.
                m.put(key, value());
                skipSpace();
                if (s.startsWith("}", i)) { i++; return m; }
                // After a value only '}' or ',' may follow. After a ',' the loop demands a key, so
                // a trailing comma before '}' fails.
                expect(',');
            }
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<Object>();
            skipSpace();
            if (s.startsWith("]", i)) { i++; return l; }
            while (true) {
                // A trailing comma, as in "[1,]", sends ']' to value(), which falls through to
                // number(). The empty token fails there at position 3.
                l.add(value());
                skipSpace();
                if (s.startsWith("]", i)) { i++; return l; }
                expect(',');
            }
        }
        if (c == '"') return string();
        // The literals are matched by prefix only. "tru" matches none of them and fails in
        // number() at position 0.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        return number();
    }

    private void expect(char c) {
        if (i >= s.length() || s.charAt(i) != c) throw error("expected '" + c + "'");
        i++;
    }

    /**
     * Called with i on the opening quote, which it skips. Raw control characters inside the string
     * are kept as they are.
     */
    private String string() {
        i++;
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw error("unterminated string");
            char e = s.charAt(i++);
            if (e == 'u') {
                if (i + 4 > s.length()) throw error("bad \\u escape");
                // Four hex digits become one UTF-16 unit, so a character outside the BMP arrives
                // as two escapes that together form its surrogate pair.
                try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                catch (NumberFormatException x) { throw error("bad \\u escape"); }
                i += 4;
            } else {
                // The escape letter's index picks the character at the same index in the second
                // table: 'n' is at index 5 and gives a newline.
                int k = "\"\\/bfnrt".indexOf(e);
                if (k < 0) throw error("bad escape");
                b.append("\"\\/\b\f\n\r\t".charAt(k));
            }
        }
    }

    /**
     * Takes the longest run of number characters, then lets Long or Double decide. "1" gives Long
     * 1, while "1.5" and "2e3" give Double 1.5 and 2000.0. A whole number beyond the long range
     * makes Long.valueOf throw, and it is reported as an unexpected character.
     */
    private Object number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        try {
            if (n.matches("-?\\d+")) return Long.valueOf(n);
            return Double.valueOf(n);
        } catch (NumberFormatException x) {
            // Resets the cursor so that the message points at the token's start, not its end.
            i = start;
            throw error("unexpected character");
        }
    }
}
