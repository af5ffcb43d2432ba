/*
 * A stand-in for the BI server that the importer talks to, for the tests and for trying the
 * importer by hand; the real server cannot be had here. It answers the calls Importer makes,
 * under /datafor only, and keeps what it is sent in memory: accounts, sessions, one repository,
 * catalog set and ACLs per tenant, and the datasets' tables. It does not rebuild the server: it
 * runs no MDX (a query only checks that the catalog defines the cube and the measure) and renders
 * no report (an export returns the stored file).
 */
package com.dallerix.samples;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Options: --port N (default 28080, 0 for a free one), --admin NAME:PASSWORD (default
 * admin:password), --user NAME:PASSWORD for accounts that are not administrators, --tenant ID for
 * tenants besides the default (empty) one, --connection NAME for connections made at start.
 */
public final class ServerStandIn {
    private static final String MODELER = "/plugin/datafor-modeler/api";
    private static final Pattern MDX = Pattern.compile(
            "\\[Measures\\]\\.\\[((?:[^\\]]|\\]\\])*)\\].* FROM \\[((?:[^\\]]|\\]\\])*)\\]", Pattern.DOTALL);
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");
    private static final Pattern REPO_FILE = Pattern.compile("/api/repo/files/([^/]+)/(properties|tree|acl)");
    private static final Pattern CATALOG = Pattern.compile(MODELER + "/datasource/analysis/catalog/([^/]+)");
    private static final Pattern CATALOG_ACL = Pattern.compile(MODELER + "/datasource/analysis/([^/]+)/acl");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    final HttpServer server;
    String admin = "admin";
    final Map<String, String> passwords = new HashMap<String, String>();
    final Map<String, Tenant> tenants = new HashMap<String, Tenant>();
    /** Dataset names are unique across the server: each belongs to the tenant that made it. */
    final Map<String, String> datasetOwner = new HashMap<String, String>();
    /** Rows of each table, keyed by dataset and table name. */
    final Map<String, List<String[]>> tables = new HashMap<String, List<String[]>>();
    /** Load status of each upload batch: "1" loaded, "2" refused. */
    private final Map<String, String> batches = new HashMap<String, String>();
    /** Session cookie to {user, tenant}. */
    private final Map<String, String[]> sessions = new HashMap<String, String[]>();

    /** One file or folder of a tenant's repository. */
    static final class Node {
        final boolean folder;
        byte[] data;
        JsonObject acl;

        Node(boolean folder, byte[] data, JsonObject acl) { this.folder = folder; this.data = data; this.acl = acl; }
    }

    /** What each tenant holds apart from the others. */
    static final class Tenant {
        final Map<String, Node> files = new TreeMap<String, Node>();
        /** Catalog name to its cubes, each with its measures. */
        final Map<String, Map<String, Set<String>>> catalogs = new HashMap<String, Map<String, Set<String>>>();
        final Map<String, JsonElement> catalogAcls = new HashMap<String, JsonElement>();
    }

    public ServerStandIn(String... args) throws IOException {
        int port = 28080;
        List<String> ids = new ArrayList<String>(Arrays.asList(""));
        List<String> connections = new ArrayList<String>();
        passwords.put(admin, "password");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            if ("--port".equals(args[i])) port = Integer.parseInt(v);
            else if ("--admin".equals(args[i])) {
                passwords.remove(admin);
                admin = v.split(":", 2)[0];
                passwords.put(admin, v.split(":", 2)[1]);
            } else if ("--user".equals(args[i])) passwords.put(v.split(":", 2)[0], v.split(":", 2)[1]);
            else if ("--tenant".equals(args[i])) ids.add(v);
            else if ("--connection".equals(args[i])) connections.add(v);
            else throw new IllegalArgumentException("Unknown option: " + args[i]);
        }
        for (String id : ids) {
            Tenant t = new Tenant();
            for (String c : connections) mkdirs(t, "/etc/pdi/databases/" + c + ".kdb", admin, false);
            mkdirs(t, "/public", admin, true);
            tenants.put(id, t);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                send(x, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn s = new ServerStandIn(args);
        System.out.println("Server stand-in at http://localhost:" + s.server.getAddress().getPort()
                + "/datafor, administrator " + s.admin + "; stop it with Ctrl+C.");
    }

    private synchronized void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getRawPath();
        if (!path.startsWith("/datafor/")) {
            send(x, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        path = path.substring("/datafor".length());
        String method = x.getRequestMethod();
        Map<String, String> query = formFields(x.getRequestURI().getRawQuery());
        byte[] body = readAll(x.getRequestBody());
        if (path.equals("/j_spring_security_check")) {
            Map<String, String> f = formFields(new String(body, StandardCharsets.UTF_8));
            String tenant = f.containsKey("tenantId") ? f.get("tenantId") : "";
            String user = f.get("j_username");
            boolean known = user != null && tenants.containsKey(tenant)
                    && passwords.containsKey(user) && passwords.get(user).equals(f.get("j_password"));
            if (known) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, new String[] {user, tenant});
                x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/datafor; HttpOnly");
            }
            x.getResponseHeaders().add("Location", known ? "/datafor/Home" : "/datafor/Login?login_error=1");
            x.sendResponseHeaders(302, -1);
            x.close();
            return;
        }
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        Matcher sid = SESSION.matcher(cookie == null ? "" : cookie);
        String[] session = sid.find() ? sessions.get(sid.group(1)) : null;
        if (path.equals("/api/session/userName")) {
            if (session == null) send(x, 200, "text/html", "<html><body><form>Sign in</form></body></html>");
            else send(x, 200, "text/plain", session[0]);
            return;
        }
        if (session == null) {
            send(x, 401, "text/html", "<html><body>Unauthorized</body></html>");
            return;
        }
        String user = session[0];
        Tenant t = tenants.get(session[1]);
        Matcher m;
        if (path.equals("/api/repo/files/canAdminister")) {
            send(x, 200, "text/plain", String.valueOf(user.equals(admin)));
        } else if ((m = REPO_FILE.matcher(path)).matches()) {
            String file = URLDecoder.decode(m.group(1), "UTF-8").replace(':', '/');
            Node n = t.files.get(file);
            if (n == null) send(x, 404, "text/plain", "No such file: " + file);
            else if (m.group(2).equals("properties")) sendJson(x, 200, properties(file, n));
            else if (m.group(2).equals("tree")) sendJson(x, 200, tree(t, file));
            else if (method.equals("GET")) sendJson(x, 200, n.acl);
            else {
                n.acl = aclFromXml(body);
                send(x, 200, "text/plain", "");
            }
        } else if (path.equals(MODELER + "/dataset/uploadFile")) {
            sendJson(x, 200, upload(t, session[1], user, multipart(x, body)));
        } else if (path.equals(MODELER + "/dataset/queryFileList")) {
            JsonArray data = new JsonArray();
            String status = batches.get(query.get("batch"));
            if (status != null && session[1].equals(datasetOwner.get(query.get("dataset")))) {
                JsonObject b = new JsonObject();
                b.addProperty("batch", query.get("batch"));
                b.addProperty("status", status);
                data.add(b);
            }
            sendJson(x, 200, wrap("data", data));
        } else if (path.equals(MODELER + "/dataset/data/total")) {
            Map<String, String> f = formFields(new String(body, StandardCharsets.UTF_8));
            List<String[]> rows = session[1].equals(datasetOwner.get(f.get("dataset")))
                    ? tables.get(f.get("dataset") + "/" + f.get("table")) : null;
            JsonObject r = rows == null ? error("No such table: " + f.get("table")) : wrap("success", true);
            if (rows != null) r.addProperty("data", rows.size());
            sendJson(x, 200, r);
        } else if (path.equals(MODELER + "/repo/files/import")) {
            sendJson(x, 200, importZip(t, user, multipart(x, body)));
        } else if ((m = CATALOG.matcher(path)).matches()) {
            String name = URLDecoder.decode(m.group(1), "UTF-8");
            if (t.catalogs.containsKey(name)) sendJson(x, 200, wrap("name", name));
            else sendJson(x, 404, wrap("error", "No catalog " + name));
        } else if ((m = CATALOG_ACL.matcher(path)).matches()) {
            String name = URLDecoder.decode(m.group(1), "UTF-8");
            if (!t.catalogs.containsKey(name)) {
                sendJson(x, 404, wrap("error", "No catalog " + name));
            } else if (method.equals("GET")) {
                // Like the server, a list of one entry is sent as that entry alone.
                JsonObject acl = t.catalogAcls.get(name).getAsJsonObject().deepCopy();
                if (acl.getAsJsonArray("aces").size() == 1) acl.add("aces", acl.getAsJsonArray("aces").get(0));
                sendJson(x, 200, acl);
            } else {
                t.catalogAcls.put(name, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
                sendJson(x, 200, wrap("success", true));
            }
        } else if (path.equals("/plugin/datafor/api/admin/query/execute")) {
            sendJson(x, 200, execute(t, new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/plugin/datafor-pagereport/api/dataset/tree")) {
            JsonArray own = new JsonArray();
            for (Map.Entry<String, String> e : datasetOwner.entrySet()) {
                if (e.getValue().equals(session[1])) own.add(e.getKey());
            }
            sendJson(x, 200, own);
        } else if (path.equals("/plugin/datafor-pagereport/api/render/export")) {
            Node n = t.files.get(query.get("path"));
            if (n == null || n.folder) sendJson(x, 404, wrap("error", "No report " + query.get("path")));
            else send(x, 200, "text/csv", n.data);
        } else {
            send(x, 404, "text/plain", "Not found: " + path);
        }
    }

    /** Loads a CSV part into the table its config names, after the headline lines. */
    private JsonObject upload(Tenant t, String tenant, String user, Map<String, Object> form) {
        String dataset = (String) form.get("dataset");
        String owner = datasetOwner.get(dataset);
        if (owner != null && !owner.equals(tenant)) {
            JsonObject r = error("Dataset " + dataset + " belongs to another tenant");
            r.addProperty("code", "409");
            return r;
        }
        datasetOwner.put(dataset, tenant);
        mkdirs(t, "/etc/pdi/databases/" + dataset + ".kdb", user, false);
        Part file = (Part) form.get("file");
        JsonObject config = JsonParser.parseString((String) form.get("config")).getAsJsonObject()
                .getAsJsonObject(file.fileName);
        if (config == null) return error("No config for " + file.fileName);
        int headline = config.get("headline").getAsInt();
        String[] lines = new String(file.data, Charset.forName(config.get("charset").getAsString()))
                .replaceAll("(\r?\n)+$", "").split("\r?\n");
        String separator = Pattern.quote(config.get("separator").getAsString());
        int width = lines[Math.max(headline - 1, 0)].split(separator, -1).length;
        List<String[]> rows = new ArrayList<String[]>();
        String status = "1";
        for (int i = headline; i < lines.length; i++) {
            String[] row = lines[i].split(separator, -1);
            if (row.length != width) status = "2";
            rows.add(row);
        }
        String key = dataset + "/" + config.get("table").getAsString();
        if (status.equals("1")) {
            boolean append = config.get("append").getAsBoolean() && !config.get("truncate").getAsBoolean();
            if (append && tables.containsKey(key)) tables.get(key).addAll(rows);
            else tables.put(key, rows);
        }
        batches.put((String) form.get("batch"), status);
        return wrap("success", true);
    }

    /**
     * With importDir, every zip entry becomes a repository file under it; without, each Schema
     * XML entry registers an analysis catalog.
     */
    private JsonObject importZip(Tenant t, String user, Map<String, Object> form) throws Exception {
        String dir = (String) form.get("importDir");
        boolean overwrite = "true".equals(form.get("overwriteFile"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(((Part) form.get("fileUpload")).data));
        ZipEntry e = zip.getNextEntry();
        if (e == null) return error("Not a zip file");
        for (; e != null; e = zip.getNextEntry()) {
            byte[] data = readAll(zip);
            if (dir != null) {
                String path = (dir.endsWith("/") ? dir : dir + "/") + e.getName().replaceAll("/$", "");
                if (e.isDirectory()) mkdirs(t, path, user, true);
                else if (overwrite || !t.files.containsKey(path)) {
                    mkdirs(t, path, user, false);
                    t.files.get(path).data = data;
                }
            } else if (e.getName().endsWith(".xml")) {
                Element schema = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(data)).getDocumentElement();
                if (!schema.getTagName().equals("Schema")) continue;
                Map<String, Set<String>> cubes = new HashMap<String, Set<String>>();
                NodeList cubeList = schema.getElementsByTagName("Cube");
                for (int i = 0; i < cubeList.getLength(); i++) {
                    Element cube = (Element) cubeList.item(i);
                    Set<String> measures = new LinkedHashSet<String>();
                    NodeList ms = cube.getElementsByTagName("Measure");
                    for (int j = 0; j < ms.getLength(); j++) measures.add(((Element) ms.item(j)).getAttribute("name"));
                    cubes.put(cube.getAttribute("name"), measures);
                }
                String name = schema.getAttribute("name");
                t.catalogs.put(name, cubes);
                if (!t.catalogAcls.containsKey(name)) {
                    // A new model's ACL holds its owner's entry alone.
                    JsonObject acl = wrap("owner", user), owner = wrap("recipient", user);
                    owner.addProperty("recipientType", 0);
                    owner.addProperty("permissions", 4);
                    owner.addProperty("modifiable", true);
                    acl.add("aces", new JsonArray());
                    acl.getAsJsonArray("aces").add(owner);
                    t.catalogAcls.put(name, acl);
                }
            }
        }
        return wrap("success", true);
    }

    /** Answers a data cell when the request's catalog defines the cube and measure its MDX names. */
    private JsonObject execute(Tenant t, String request) {
        JsonObject req = JsonParser.parseString(request).getAsJsonObject();
        String catalog = req.getAsJsonObject("cube").get("catalog").getAsString();
        Matcher m = MDX.matcher(req.get("mdx").getAsString());
        Map<String, Set<String>> cubes = t.catalogs.get(catalog);
        if (cubes == null) return wrap("error", "No catalog " + catalog);
        if (!m.find()) return wrap("error", "Cannot read the query");
        String measure = m.group(1).replace("]]", "]");
        String cube = m.group(2).replace("]]", "]");
        if (!cubes.containsKey(cube)) return wrap("error", "No cube " + cube + " in " + catalog);
        if (!cubes.get(cube).contains(measure)) return wrap("error", "No measure " + measure + " in " + cube);
        JsonObject cell = wrap("type", "DATA_CELL");
        cell.addProperty("properties", "[Measures].[" + measure + "]");
        JsonArray row = new JsonArray();
        row.add(cell);
        JsonArray cellset = new JsonArray();
        cellset.add(row);
        return wrap("cellset", cellset);
    }

    /** Makes the file or folder at path and every missing folder above it. */
    private static void mkdirs(Tenant t, String path, String owner, boolean folder) {
        int slash = path.lastIndexOf('/');
        if (slash > 0) mkdirs(t, path.substring(0, slash), owner, true);
        if (t.files.containsKey(path)) return;
        JsonObject acl = wrap("id", UUID.randomUUID().toString());
        acl.addProperty("owner", owner);
        acl.addProperty("ownerType", 0);
        acl.addProperty("entriesInheriting", true);
        acl.add("aces", new JsonArray());
        t.files.put(path, new Node(folder, new byte[0], acl));
    }

    private static JsonObject properties(String path, Node n) {
        JsonObject p = wrap("path", path);
        p.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        p.addProperty("folder", n.folder);
        return p;
    }

    private static JsonObject tree(Tenant t, String path) {
        JsonObject node = new JsonObject();
        node.add("file", properties(path, t.files.get(path)));
        JsonArray children = new JsonArray();
        String prefix = path.endsWith("/") ? path : path + "/";
        for (String p : t.files.keySet()) {
            if (p.startsWith(prefix) && p.indexOf('/', prefix.length()) < 0 && p.length() > prefix.length()) {
                children.add(tree(t, p));
            }
        }
        if (children.size() > 0) node.add("children", children);
        return node;
    }

    /** Reads the repositoryFileAclDto XML the importer writes into the JSON that GET returns. */
    private static JsonObject aclFromXml(byte[] xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        JsonObject acl = wrap("id", text(root, "id"));
        acl.addProperty("owner", text(root, "owner"));
        acl.addProperty("ownerType", Integer.valueOf(text(root, "ownerType")));
        acl.addProperty("entriesInheriting", Boolean.valueOf(text(root, "entriesInheriting")));
        JsonArray aces = new JsonArray();
        NodeList list = root.getElementsByTagName("aces");
        for (int i = 0; i < list.getLength(); i++) {
            Element a = (Element) list.item(i);
            JsonObject ace = wrap("recipient", text(a, "recipient"));
            ace.addProperty("recipientType", Integer.valueOf(text(a, "recipientType")));
            JsonArray perms = new JsonArray();
            NodeList ps = a.getElementsByTagName("permissions");
            for (int j = 0; j < ps.getLength(); j++) perms.add(Integer.valueOf(ps.item(j).getTextContent()));
            ace.add("permissions", perms);
            ace.addProperty("modifiable", Boolean.valueOf(text(a, "modifiable")));
            aces.add(ace);
        }
        acl.add("aces", aces);
        return acl;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    /** A file part of a multipart form. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
    }

    /** Fields as Strings, files as Parts. */
    private static Map<String, Object> multipart(HttpExchange x, byte[] body) {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String s = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (int at = s.indexOf(boundary); at >= 0 && !s.startsWith("--", at + boundary.length()); ) {
            int next = s.indexOf("\r\n" + boundary, at);
            String part = s.substring(at + boundary.length() + 2, next);
            String head = part.substring(0, part.indexOf("\r\n\r\n"));
            byte[] data = part.substring(head.length() + 4).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            Matcher file = PART_FILE.matcher(head);
            name.find();
            out.put(name.group(1), file.find() ? new Part(file.group(1), data) : new String(data, StandardCharsets.UTF_8));
            at = next + 2;
        }
        return out;
    }

    private static Map<String, String> formFields(String raw) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return out;
    }

    private static JsonObject wrap(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static JsonObject error(String msg) {
        JsonObject r = wrap("success", false);
        r.addProperty("msg", msg);
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange x, int status, JsonElement json) throws IOException {
        send(x, status, "application/json", json.toString());
    }

    private static void send(HttpExchange x, int status, String type, String text) throws IOException {
        send(x, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream o = x.getResponseBody();
        o.write(data);
        o.close();
    }
}
