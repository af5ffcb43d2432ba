/*
 * Runs Http against a JDK HttpServer on a free loopback port. Its one handler records the last
 * request's Cookie, Content-Type and body in fields, and each request overwrites them, so every
 * assertion sees the most recent call. /login answers 302 with a session cookie, /missing answers
 * 404 with plain text, and any other path answers 200 with {"ok":1}.
 */
package com.dallerix.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Http against a small JDK server that records what it was sent. */
public class HttpTest {
    private HttpServer server;
    private Http http;
    private String cookie, contentType, body;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            cookie = x.getRequestHeaders().getFirst("Cookie");
            contentType = x.getRequestHeaders().getFirst("Content-Type");
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) b.write(c);
            body = new String(b.toByteArray(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath();
            if (path.equals("/login")) {
                x.getResponseHeaders().add("Set-Cookie", "SID=abc; Path=/; HttpOnly");
                x.getResponseHeaders().add("Location", "/home");
                // A length of -1 tells HttpServer that the answer has no body.
                x.sendResponseHeaders(302, -1);
            } else {
                byte[] out = (path.equals("/missing") ? "no such thing" : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
                OutputStream o = x.getResponseBody();
                o.write(out);
            }
            x.close();
        });
        server.start();
        http = new Http("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() { server.stop(0); }

    @Test
    public void answersEveryStatusAndKeepsTheSessionCookie() throws Exception {
        Http.Resp missing = http.get("/missing");
        assertEquals(404, missing.status);
        assertEquals("no such thing", missing.text());
        assertNull(missing.json());
        // No cookie has been set yet, so the first request sends none.
        assertNull(cookie);
        assertEquals(302, http.form("POST", "/login", Http.fields("u", "a b&c", "p", "销")).status);
        // A space becomes %20 rather than +, '&' becomes %26, and the character 销 becomes its
        // three UTF-8 bytes.
        assertEquals("u=a%20b%26c&p=%E9%94%80", body);
        assertEquals("1", Json.str(http.get("/next").json(), "ok"));
        // Only SID=abc is sent back; the Path and HttpOnly attributes are dropped.
        assertEquals("SID=abc", cookie);
    }

    @Test
    public void sendsMultipartFieldsAndFiles() throws Exception {
        Map<String, Object> parts = new LinkedHashMap<String, Object>();
        parts.put("dataset", "销售");
        parts.put("file", new Http.FilePart("a.csv", "text/csv", "x,y\n1,2\n".getBytes(StandardCharsets.UTF_8)));
        http.multipart("/upload", parts, 5000);
        // Rebuilds the delimiter from the header: the text after the nine characters of boundary=,
        // with -- in front.
        String b = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"dataset\"\r\n\r\n销售\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\nx,y\n1,2\n\r\n" + b + "--\r\n", body);
    }

    @Test
    public void encodesPathSegmentsAndQueryValues() {
        assertEquals(":public:Samples", Http.pathId("/public/Samples"));
        // A literal '+' is already encoded to %2B before + is replaced with %20, so it survives;
        // '.' stays as it is.
        assertEquals(":public:Sales%20list%2B%E9%94%80.report", Http.pathId("/public/Sales list+销.report"));
        assertEquals("a%20b%26c%3Dd", Http.enc("a b&c=d"));
    }
}
