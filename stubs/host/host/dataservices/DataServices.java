/*
 * Host stand-in for the detection cloud's data services (app risk lookup, query and trending;
 * malware filter scan; site insight URL lookup; danger zone points), which are not to be had. One
 * small HTTPS server on 127.0.0.1 that answers every request from the data file it reads:
 *
 *   {"apps": [{namespace, title, developer, privacy_risk, security_risk, market_url, icon_url,
 *              security_triggers, privacy_triggers, installs}],
 *    "known_apps": [{package, md5_hash}],
 *    "phishing_urls": ["http://..."],
 *    "wifi_points": [{ssid, bssid, capabilities, id, lat, lng, open, markedDangerous, details,
 *                     filter: "normal"|"high"|"paranoid"}]}
 *
 * Requests are told apart by the last segment of the path, so any prefix the cloud hands out works:
 *   GET  .../apprisk?namespace=P      apps whose namespace is P
 *   GET  .../apprisk?q=T&n=N          up to N apps whose namespace or title contains T
 *   GET  .../trending?n=N             the N apps with the most installs
 *   POST .../filter   {"applications":[{package, md5_hash}]}   {"unknown": [packages not known]}
 *   POST .../siteinsight {"urls": [...]}                      {url: listed as phishing}
 *   GET  .../wifi?ssid=&bssid=&filter=F     points with that BSSID (any case)
 *   GET  .../region?ul_lat=&ul_lng=&lr_lat=&lr_lng=&filter=F   points inside the bounds
 *   GET  .../near?lat=&lng=&filter=F  points within 0.01 degrees
 * A danger zone point is shown to a filter mode at least as strict as its own ("normal" points to
 * every mode, "paranoid" ones only to paranoid). Requests without "authorization: token ..." get
 * 401. Its certificate (CN=localhost) is self-signed; clients trust it through certificatePem().
 * The certificate is made once a run. The server stops on close() or by itself after its lifetime.
 */
package host.dataservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import host.gateway.SelfSignedCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DataServices implements AutoCloseable {

    private static final List<String> FILTER_MODES = java.util.Arrays.asList("normal", "high", "paranoid");
    private static final char[] KEY_PASSWORD = "dataservices".toCharArray();

    private static SelfSignedCertificate sharedKey;

    private final JSONObject data;
    private final SelfSignedCertificate key;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dataservices");
        t.setDaemon(true);
        return t;
    });
    private final Timer lifetime = new Timer("dataservices-lifetime", true);
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Reads the data file and starts listening on 127.0.0.1 (a free port) for lifetimeMs at most. */
    public DataServices(InputStream dataFile, long lifetimeMs) throws Exception {
        data = new JSONObject(new String(readAll(dataFile), StandardCharsets.UTF_8));
        key = serverKey();
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key.keyStore("server", KEY_PASSWORD), KEY_PASSWORD);
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        lifetime.schedule(new TimerTask() {
            @Override
            public void run() {
                close();
            }
        }, lifetimeMs);
    }

    /** One key for every server of a run, as a service keeps its certificate across restarts. */
    private static synchronized SelfSignedCertificate serverKey() throws Exception {
        if (sharedKey == null) {
            sharedKey = SelfSignedCertificate.create("localhost");
        }
        return sharedKey;
    }

    /** Base URL of the server; the host name matches the certificate. */
    public String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /** The server certificate in PEM, as a detection configuration supplies its certificates. */
    public String certificatePem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(key.certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** "METHOD path?query" of each request answered, oldest first. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    @Override
    public void close() {
        lifetime.cancel();
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            String auth = exchange.getRequestHeaders().getFirst("authorization");
            if (auth == null || !auth.toLowerCase(Locale.ROOT).startsWith("token ")) {
                send(exchange, 401, "{}");
                return;
            }
            Map<String, String> query = parseQuery(rawQuery);
            String service = path.substring(path.lastIndexOf('/') + 1);
            String method = exchange.getRequestMethod();
            Object answer;
            if (method.equals("GET") && service.equals("apprisk")) {
                answer = query.containsKey("namespace") ? lookup(query.get("namespace"))
                        : search(query.getOrDefault("q", ""), count(query));
            } else if (method.equals("GET") && service.equals("trending")) {
                answer = trending(count(query));
            } else if (method.equals("POST") && service.equals("filter")) {
                answer = filter(new JSONObject(body(exchange)));
            } else if (method.equals("POST") && service.equals("siteinsight")) {
                answer = siteInsight(new JSONObject(body(exchange)));
            } else if (method.equals("GET") && (service.equals("wifi") || service.equals("region") || service.equals("near"))) {
                answer = wifiPoints(service, query);
            } else {
                send(exchange, 404, "{}");
                return;
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    private JSONArray apps() {
        JSONArray apps = data.optJSONArray("apps");
        return apps != null ? apps : new JSONArray();
    }

    private JSONArray lookup(String namespace) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < apps().length(); i++) {
            if (apps().getJSONObject(i).optString("namespace").equals(namespace)) {
                out.put(apps().getJSONObject(i));
            }
        }
        return out;
    }

    private JSONArray search(String text, int n) throws JSONException {
        String needle = text.toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (int i = 0; i < apps().length() && out.length() < n; i++) {
            JSONObject app = apps().getJSONObject(i);
            if (app.optString("namespace").toLowerCase(Locale.ROOT).contains(needle)
                    || app.optString("title").toLowerCase(Locale.ROOT).contains(needle)) {
                out.put(app);
            }
        }
        return out;
    }

    private JSONArray trending(int n) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < apps().length(); i++) {
            all.add(apps().getJSONObject(i));
        }
        all.sort((a, b) -> Long.compare(b.optLong("installs"), a.optLong("installs")));
        return new JSONArray(all.subList(0, Math.min(n, all.size())));
    }

    private JSONObject filter(JSONObject request) throws JSONException {
        JSONArray known = data.optJSONArray("known_apps");
        JSONArray unknown = new JSONArray();
        JSONArray applications = request.getJSONArray("applications");
        for (int i = 0; i < applications.length(); i++) {
            JSONObject app = applications.getJSONObject(i);
            boolean found = false;
            for (int j = 0; known != null && j < known.length() && !found; j++) {
                found = known.getJSONObject(j).optString("package").equals(app.optString("package"))
                        && known.getJSONObject(j).optString("md5_hash").equalsIgnoreCase(app.optString("md5_hash"));
            }
            if (!found) {
                unknown.put(app.optString("package"));
            }
        }
        return new JSONObject().put("unknown", unknown);
    }

    private JSONObject siteInsight(JSONObject request) throws JSONException {
        JSONArray listed = data.optJSONArray("phishing_urls");
        List<String> phishing = new ArrayList<>();
        for (int i = 0; listed != null && i < listed.length(); i++) {
            phishing.add(listed.getString(i));
        }
        JSONObject out = new JSONObject();
        JSONArray urls = request.getJSONArray("urls");
        for (int i = 0; i < urls.length(); i++) {
            out.put(urls.getString(i), phishing.contains(urls.getString(i)));
        }
        return out;
    }

    private JSONArray wifiPoints(String service, Map<String, String> query) throws JSONException {
        int mode = FILTER_MODES.indexOf(query.getOrDefault("filter", ""));
        if (mode < 0) {
            throw new IllegalArgumentException("filter");
        }
        JSONArray points = data.optJSONArray("wifi_points");
        JSONArray out = new JSONArray();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            if (FILTER_MODES.indexOf(point.optString("filter", "normal")) > mode) {
                continue;
            }
            double lat = point.optDouble("lat");
            double lng = point.optDouble("lng");
            boolean match;
            if (service.equals("wifi")) {
                match = point.optString("bssid").equalsIgnoreCase(query.getOrDefault("bssid", ""));
            } else if (service.equals("region")) {
                match = lat <= Double.parseDouble(query.get("ul_lat")) && lat >= Double.parseDouble(query.get("lr_lat"))
                        && lng >= Double.parseDouble(query.get("ul_lng")) && lng <= Double.parseDouble(query.get("lr_lng"));
            } else {
                match = Math.abs(lat - Double.parseDouble(query.get("lat"))) <= 0.01
                        && Math.abs(lng - Double.parseDouble(query.get("lng"))) <= 0.01;
            }
            if (match) {
                JSONObject copy = new JSONObject(point.toString());
                copy.remove("filter");
                out.put(copy);
            }
        }
        return out;
    }

    private static int count(Map<String, String> query) {
        return Integer.parseInt(query.getOrDefault("n", "10"));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
