package com.dallerix.samples;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One server address and its session, over HttpURLConnection so the jar needs no library. Every
 * call returns a Resp whatever its status; an IOException means the server could not be reached
 * or the connection broke. Cookies that any answer sets, the sign-in redirect included, go with
 * every later call, which is why redirects are not followed.
 */
final class Http {
    private static final int DEFAULT_TIMEOUT_MS = 60 * 1000;

    private final String base;
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    Http(String base) { this.base = base; }

    Resp get(String path) throws IOException { return get(path, DEFAULT_TIMEOUT_MS); }

    Resp get(String path, int timeoutMs) throws IOException {
        return send("GET", path, null, null, timeoutMs);
    }

    /** Sends the fields url-encoded in UTF-8. */
    Resp form(String method, String path, Map<String, String> fields) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return body(method, path, "application/x-www-form-urlencoded", b.toString());
    }

    Resp body(String method, String path, String contentType, String text) throws IOException {
        return send(method, path, contentType, text.getBytes(StandardCharsets.UTF_8), DEFAULT_TIMEOUT_MS);
    }

    /** multipart/form-data: String values go as fields, FilePart values as files. */
    Resp multipart(String path, Map<String, Object> parts, int timeoutMs) throws IOException {
        String boundary = "----samples" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> e : parts.entrySet()) {
            StringBuilder head = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"")
                    .append(e.getKey()).append('"');
            Object v = e.getValue();
            byte[] data;
            if (v instanceof FilePart) {
                FilePart f = (FilePart) v;
                head.append("; filename=\"").append(f.fileName.replace("\"", "%22"))
                    .append("\"\r\nContent-Type: ").append(f.contentType);
                data = f.data;
            } else {
                data = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
            }
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", path, "multipart/form-data; boundary=" + boundary, out.toByteArray(), timeoutMs);
    }

    private Resp send(String method, String path, String contentType, byte[] data, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        if (!cookies.isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                b.append(b.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
            }
            c.setRequestProperty("Cookie", b.toString());
        }
        if (data != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.setFixedLengthStreamingMode(data.length);
            OutputStream o = c.getOutputStream();
            try { o.write(data); } finally { o.close(); }
        }
        int status = c.getResponseCode();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            // Header names are matched without regard to case, as servers write them either way.
            if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
            for (String sc : h.getValue()) {
                // Only name=value counts; attributes such as Path follow the first ';'.
                String pair = sc.split(";", 2)[0];
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            } finally { in.close(); }
        }
        String type = c.getContentType();
        return new Resp(status, body.toByteArray(), type == null ? "" : type);
    }

    /** A mutable map from alternating names and values. */
    static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int k = 0; k + 1 < namesAndValues.length; k += 2) m.put(namesAndValues[k], namesAndValues[k + 1]);
        return m;
    }

    /** UTF-8 percent-encoding that serves in a path segment and in a query value alike. */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The repository's id for a path: "/public/Samples" gives ":public:Samples". */
    static String pathId(String path) { return enc(path).replace("%2F", ":"); }

    /** A file to send in a multipart form. */
    static final class FilePart {
        final String fileName;
        final String contentType;
        final byte[] data;

        FilePart(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One answer: status, body (never null) and content type ("" when none was sent). */
    static final class Resp {
        final int status;
        final byte[] body;
        final String contentType;

        Resp(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        boolean ok() { return status >= 200 && status < 300; }

        /** The body's JSON object, or null when the body is not one, such as an HTML error page. */
        Map<String, Object> json() {
            try {
                return Json.obj(Json.parse(text()));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** A one-line piece of the body for messages. */
        String excerpt() {
            String t = text().replaceAll("\\s+", " ").trim();
            return t.length() > 200 ? t.substring(0, 200) + "..." : t;
        }
    }
}
