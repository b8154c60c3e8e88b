// Stand-in for the publisher's back-end (api.publisher.example and api.magazine.example): the v1.1 web
// services the app posts to, the FCAd ad server, the OJD counter and the static issue, cover, icon and ad
// files. Every answer is worked out from the request and the data folder given as first argument.
// Run (JDK 17, no compile step): java stubs/server/PublisherServer.java stubs/server/data [port, default 80]
// Test hooks: GET /_stub/log (recorded requests, one JSON object a line), /_stub/state.
// Data: appParameters, menu and applications .json are served as written ("@BASE@" = http://<Host>); issue entries of
// catalogue.json and kiosks.json get URLs /issues/<contentId>{.mz,.zip,_reflow.zip,.png,.jpg}, sizes from
// files/<files|sample>/{issue.mz,enrichments.zip,reflow.zip}, covers files/covers/<cover>{,-hd}.png and "timestamp".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PublisherServer {
    static Path data;
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    static final Set<String> registrations = Collections.synchronizedSet(new LinkedHashSet<>());
    static final Set<String> SERVICES = Set.of("getAppParameters", "getMenu", "fetchContents", "loginToKiosque", "loginToEditor",
            "getAssociatedApplications", "checkContentUpdate", "registerAndroid", "unregisterAndroid", "googleBilling");

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        if (!Files.isRegularFile(data.resolve("catalogue.json"))) fail("no catalogue.json in data folder " + data);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (BindException e) {
            fail("cannot listen on 127.0.0.1:" + port + " (" + e.getMessage() + ")");
            return;
        }
        server.createContext("/", PublisherServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("PublisherServer listening on 127.0.0.1:" + port + ", pid " + ProcessHandle.current().pid() + ", data " + data.toAbsolutePath());
    }

    static void fail(String message) {
        System.err.println("PublisherServer: " + message);
        System.exit(2);
    }

    static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "api.publisher.example" : host);
            Map<String, String> p = params(x.getRequestURI().getRawQuery());
            if (x.getRequestMethod().equals("POST")) params(new String(x.getRequestBody().readAllBytes(), UTF_8)).forEach(p::putIfAbsent);
            if (path.startsWith("/_stub/")) {
                stub(x, path.substring(7));
                return;
            }
            log.add(json(obj("time", System.currentTimeMillis(), "method", x.getRequestMethod(), "host", host, "path", path, "params", p)));
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (SERVICES.contains(name)) send(x, 200, "application/json; charset=utf-8", json(service(name, p, base)));
            else if (path.startsWith("/fcad/") && name.matches("[\\w.-]+\\.fcad")) {
                Path ad = data.resolve("fcad").resolve(name);
                if (Files.isRegularFile(ad)) send(x, 200, "application/json; charset=utf-8", Files.readString(ad).replace("@BASE@", base));
                else send(x, 404, "text/plain", "404 Document Not Found");
            } else if (path.equals("/ojd")) send(x, 200, "text/plain", "OK");
            else file(x, path.startsWith("/issues/") ? issueFile(name, base) : path.startsWith("/files/") ? staticFile(path.substring(7)) : null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, "text/plain", "500 " + e);
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    static void stub(HttpExchange x, String what) throws IOException {
        synchronized (log) {
            if (what.equals("log")) send(x, 200, "text/plain; charset=utf-8", log.isEmpty() ? "" : String.join("\n", log) + "\n");
            else if (what.equals("state")) send(x, 200, "application/json; charset=utf-8",
                    json(obj("registrationIds", new ArrayList<>(registrations), "requests", log.size())));
            else send(x, 404, "text/plain", "404 Not Found");
        }
    }

    static Map<String, Object> service(String name, Map<String, String> p, String base) throws IOException {
        switch (name) {
            case "getAppParameters": return ok(load("appParameters.json", base));
            case "getMenu": return ok(load("menu.json", base));
            case "getAssociatedApplications": return ok(load("applications.json", base));
            case "fetchContents": {
                String kiosk = p.getOrDefault("kiosqueId", "");
                if (kiosk.isEmpty()) {
                    Map<String, Object> catalogue = load("catalogue.json", base);
                    for (Object c : list(catalogue.get("Categories"))) map(c).put("categoryContents", issues(list(map(c).get("categoryContents")), base));
                    return ok(catalogue);
                }
                for (Object k : list(load("kiosks.json", base).get("kiosks")))
                    if (kiosk.equals(map(k).get("id")))
                        return ok(obj("Categories", List.of(obj("categoryName", kiosk, "categoryContents", issues(list(map(k).get("issues")), base)))));
                return err(99);
            }
            case "loginToKiosque": {
                List<Object> entries = new ArrayList<>();
                for (Object k : list(load("kiosks.json", base).get("kiosks")))
                    for (Object a : list(map(k).get("accounts")))
                        if (matches(a, "login", p.get("kiosqueLogin"), true) && matches(a, "password", p.get("kiosquePassword"), false))
                            entries.add(obj("name", map(k).get("name"), "openMode", "openKiosk:" + map(k).get("id")));
                return entries.isEmpty() ? err(1) : ok(obj("contents", entries, "defaultMenuOnKiosqueConnection", map(entries.get(0)).get("openMode")));
            }
            case "loginToEditor": {
                Map<String, Object> editors = load("editors.json", base);
                for (Object a : list(editors.get("accounts")))
                    if (matches(a, "login", p.get("login"), true) && matches(a, "password", p.get("password"), false)) return ok(obj("data", map(a).get("data")));
                Map<String, Object> error = err(1);
                error.put("data", editors.get("badCredentials"));
                return error;
            }
            case "checkContentUpdate": {
                Map<String, Object> issue = allIssues(base).get(p.get("contentId")), r = ok(obj());
                for (String[] part : new String[][] {{"Document", "contentDocumentTs", "document", "documentSize"},
                        {"Enrichment", "contentEnrichmentTs", "enrichments", "hasEnrichments"}, {"Reflow", "contentReflowTs", "reflow", "hasReflow"}}) {
                    long sent = Long.parseLong(p.getOrDefault(part[1], "0"));
                    boolean has = issue != null && (part[0].equals("Document") || Boolean.TRUE.equals(issue.get(part[3])));
                    long ts = has ? num(issue.get(part[2] + "Timestamp")) : 0;
                    r.put(part[0].toLowerCase() + "Update", has ? (sent < ts ? 1 : 0) : (issue == null || sent > 0 ? -1 : 0));
                    r.put("new" + part[0] + "Timestamp", ts);
                    r.put("new" + part[0] + "Size", has ? num(issue.get(part[2] + "Size")) : 0);
                }
                return r;
            }
            case "registerAndroid": {
                String id = p.getOrDefault("registrationId", "");
                if (id.isEmpty()) return err(99);
                registrations.add(id);
                return ok(obj());
            }
            case "unregisterAndroid":
                registrations.remove(p.get("registrationId"));
                return ok(obj());
            default: { // googleBilling: item type 1 is only logged, type 2 (subscription) gets its period
                if (!"2".equals(p.get("itemType"))) return ok(obj());
                for (Object s : list(load("catalogue.json", base).get("Subscription")))
                    if (map(s).get("productId").equals(p.get("productId"))) {
                        LocalDate today = LocalDate.now();
                        String start = ""; // the period starts at the latest issue of its menus, so the current issue is included
                        for (Object c : list(load("catalogue.json", base).get("Categories")))
                            if (list(map(s).get("associatedMenus")).contains(map(c).get("categoryName")))
                                for (Object i : list(map(c).get("categoryContents")))
                                    if (map(i).get("publicationDate").toString().compareTo(start) > 0) start = map(i).get("publicationDate").toString();
                        if (start.isEmpty() || start.compareTo(today.toString()) > 0) start = today.toString();
                        return ok(obj("startDate", start, "endDate", ("YEARLY".equals(map(s).get("periodicity")) ? today.plusYears(1) : today.plusMonths(1)).toString()));
                    }
                return err(99);
            }
        }
    }

    static boolean matches(Object account, String key, String value, boolean ignoreCase) {
        Object expected = map(account).get(key);
        return value != null && expected != null && (ignoreCase ? value.equalsIgnoreCase(expected.toString()) : value.equals(expected));
    }

    // Issue entries in the data hold the editorial fields; files, URLs, sizes and the other defaults are filled in here.
    static List<Object> issues(List<Object> entries, String base) {
        List<Object> out = new ArrayList<>();
        for (Object e : entries) out.add(issue(map(e), base, false));
        return out;
    }

    static Map<String, Object> issue(Map<String, Object> d, String base, boolean isSupplement) {
        String id = (String) d.get("contentId"), url = base + "/issues/" + id;
        Path dir = data.resolve("files").resolve((String) d.getOrDefault("files", "sample"));
        Object ts = d.getOrDefault("timestamp", 1L);
        Map<String, Object> m = obj("contentId", id, "contentName", id, "description", id, "publicationDate", "2015-01-01",
                "isEnabled", true, "isFree", false, "productId", "", "purchaseItemType", "MANAGED", "previewDurationInSeconds", 0,
                "onePageMode", "0", "flipPageMode", "0", "readingDirection", "LEFT_TO_RIGHT",
                "coverURL", url + ".png", "coverURLHD", url + ".jpg", "coverTimestamp", ts,
                "documentURL", url + ".mz", "documentName", id + ".mz", "documentSize", dir.resolve("issue.mz").toFile().length(), "documentTimestamp", ts,
                "hasEnrichments", Files.exists(dir.resolve("enrichments.zip")), "enrichementsURL", url + ".zip", "enrichementsFileName", id + ".zip",
                "enrichmentsSize", dir.resolve("enrichments.zip").toFile().length(), "enrichmentsTimestamp", ts,
                "hasReflow", Files.exists(dir.resolve("reflow.zip")), "reflowURL", url + "_reflow.zip", "reflowFileName", id + "_reflow.zip",
                "reflowSize", dir.resolve("reflow.zip").toFile().length(), "reflowTimestamp", ts);
        if (isSupplement) m.put("isSupplement", true);
        m.putAll(d);
        for (String[] part : new String[][] {{"enrichments", "hasEnrichments"}, {"reflow", "hasReflow"}}) // a part not served: nothing to compare
            if (!Boolean.TRUE.equals(m.get(part[1]))) m.putAll(obj(part[0] + "Size", 0, part[0] + "Timestamp", 0));
        if (d.get("supplement") != null) m.put("supplement", issue(map(d.get("supplement")), base, true));
        return m;
    }

    static Map<String, Map<String, Object>> allIssues(String base) throws IOException {
        List<Object> found = new ArrayList<>();
        for (Object c : list(load("catalogue.json", base).get("Categories"))) found.addAll(issues(list(map(c).get("categoryContents")), base));
        for (Object k : list(load("kiosks.json", base).get("kiosks"))) found.addAll(issues(list(map(k).get("issues")), base));
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (int i = 0; i < found.size(); i++) {
            Map<String, Object> is = map(found.get(i));
            byId.put((String) is.get("contentId"), is);
            if (is.get("supplement") != null) found.add(is.get("supplement"));
        }
        return byId;
    }

    // /issues/<contentId>{.mz,.zip,_reflow.zip,.png,.jpg}: the file set and cover named by that issue's data entry
    static Path issueFile(String name, String base) throws IOException {
        for (String[] kind : new String[][] {{"_reflow.zip", "reflow.zip"}, {".zip", "enrichments.zip"}, {".mz", "issue.mz"}, {".png", ".png"}, {".jpg", "-hd.png"}})
            if (name.endsWith(kind[0])) {
                Map<String, Object> is = allIssues(base).get(name.substring(0, name.length() - kind[0].length()));
                if (is == null) return null;
                return kind[1].endsWith(".png") ? data.resolve("files/covers").resolve(is.getOrDefault("cover", "blue") + kind[1])
                        : data.resolve("files").resolve((String) is.getOrDefault("files", "sample")).resolve(kind[1]);
            }
        return null;
    }

    static Path staticFile(String relative) {
        Path root = data.resolve("files").normalize(), f = root.resolve(relative).normalize();
        return f.startsWith(root) ? f : null;
    }

    static void file(HttpExchange x, Path f) throws IOException {
        if (f == null || !Files.isRegularFile(f)) {
            send(x, 404, "text/plain", "404 Not Found");
            return;
        }
        String n = f.getFileName().toString();
        x.getResponseHeaders().set("Content-Type", n.endsWith(".png") ? "image/png" : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".zip") ? "application/zip" : "application/octet-stream");
        long size = Files.size(f);
        x.sendResponseHeaders(200, size == 0 ? -1 : size);
        Files.copy(f, x.getResponseBody());
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                p.putIfAbsent(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
            }
        return p;
    }

    static Map<String, Object> load(String name, String base) throws IOException {
        return map(new Json(Files.readString(data.resolve(name)).replace("@BASE@", base)).value());
    }

    static Map<String, Object> ok(Map<String, Object> m) {
        Map<String, Object> r = obj("status", 0);
        r.putAll(m);
        return r;
    }

    static Map<String, Object> err(int code) {
        return obj("status", 1, "errorCode", code);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    static long num(Object o) {
        return ((Number) o).longValue();
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map(o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            list(o).forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                boolean isMap = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == (isMap ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (isMap) {
                            next();
                            String k = string();
                            if (next() != ':') throw error();
                            i++;
                            m.put(k, value());
                        } else l.add(value());
                        c = next();
                        i++;
                    } while (c == ',');
                    if (c != (isMap ? '}' : ']')) throw error();
                }
                return isMap ? m : l;
            }
            if (c == '"') return string();
            for (Object w : new Object[] {true, false, null})
                if (s.startsWith(String.valueOf(w), i)) {
                    i += String.valueOf(w).length();
                    return w;
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            if (s.charAt(i++) != '"') throw error();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int k = "btnfr".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (k >= 0) c = "\b\t\n\f\r".charAt(k);
                }
                b.append(c);
            }
            return b.toString();
        }

        char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }
}
