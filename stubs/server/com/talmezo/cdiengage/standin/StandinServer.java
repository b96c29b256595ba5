// Stand-in for the remote services the app calls: one HTTPS server on port 443 of this machine
// (the address given by the system property standin.ip, 127.0.0.1 by default). The app's fixed
// https hosts reach it through the JVM's hosts file (jdk.net.hosts.file) and trust its
// self-signed certificate through javax.net.ssl.trustStore; the build makes both. Each service
// registers the host and path prefix it answers; a request goes to the longest matching prefix.
package com.talmezo.cdiengage.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandinServer {

    public interface Handler {
        void handle(HttpExchange exchange, String body) throws IOException;
    }

    /**
     * One request as the server received it.
     */
    public static final class Recorded {
        public final String method;
        public final String host;
        public final String path;
        public final String body;

        Recorded(String method, String host, String path, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " https://" + host + path;
        }
    }

    private static final class Route {
        final String host;
        final String pathPrefix;
        final Handler handler;

        Route(String host, String pathPrefix, Handler handler) {
            this.host = host;
            this.pathPrefix = pathPrefix;
            this.handler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static StandinServer instance;

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Runnable> resets = new CopyOnWriteArrayList<>();
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();

    private StandinServer() {
    }

    /**
     * Starts the server once per JVM, with every service registered.
     */
    public static synchronized StandinServer start() {
        if (instance == null) {
            try {
                StandinServer server = new StandinServer();
                Services.install(server);
                server.listen();
                instance = server;
            } catch (Exception e) {
                throw new IllegalStateException("the stand-in server did not start", e);
            }
        }
        return instance;
    }

    public static StandinServer get() {
        return start();
    }

    private void listen() throws Exception {
        String keystore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::dispatch);
        server.start();
        // One request of its own, so that the JVM's TLS sets itself up before a Robolectric
        // sandbox installs its security provider (whose curves the server's TLS can't use).
        HttpsURLConnection warmUp = (HttpsURLConnection) new URL("https://localhost/").openConnection();
        warmUp.getResponseCode();
        warmUp.disconnect();
    }

    /**
     * Sends requests for host (any path starting with pathPrefix) to handler.
     */
    public void route(String host, String pathPrefix, Handler handler) {
        routes.add(new Route(host.toLowerCase(), pathPrefix, handler));
    }

    /**
     * Runs on every reset, to clear a service's data.
     */
    public void onReset(Runnable reset) {
        resets.add(reset);
    }

    /**
     * Forgets the recorded requests and clears every service's data.
     */
    public void reset() {
        requests.clear();
        for (Runnable reset : resets) {
            reset.run();
        }
    }

    public List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = readBody(exchange);
            requests.add(new Recorded(exchange.getRequestMethod(), host, query == null ? path : path + "?" + query, body));
            Route best = null;
            for (Route route : routes) {
                if (route.host.equals(host) && path.startsWith(route.pathPrefix)
                        && (best == null || route.pathPrefix.length() > best.pathPrefix.length())) {
                    best = route;
                }
            }
            if (best == null) {
                respond(exchange, 404, "text/plain", "no stand-in for " + host + path);
            } else {
                best.handler.handle(exchange, body);
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * The parameters of a query string or of a form-encoded body.
     */
    public static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        respond(exchange, status, "application/json", GSON.toJson(body));
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
