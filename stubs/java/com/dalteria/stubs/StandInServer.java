package com.dalteria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside web servers the app reads (sites, feeds, APIs): an HTTP or HTTPS
 * server on this machine (JDK httpserver) that serves a folder of test pages and whatever
 * handlers a stand-in adds, and keeps the paths it was asked for. HTTPS uses the test
 * certificate src/test/resources/standin.jks, which the test JVM trusts (pom, surefire argLine).
 */
public class StandInServer implements AutoCloseable {
    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Plain HTTP on 127.0.0.1 at a free port. */
    public StandInServer() throws IOException {
        this("127.0.0.1", 0, false);
    }

    public StandInServer(String ip, int port, boolean https) throws IOException {
        InetSocketAddress address = new InetSocketAddress(ip, port);
        if (https) {
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.start();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.jks")) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Base URL, e.g. http://127.0.0.1:34567 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves the files of dir under the given path prefix ("/" for the root). */
    public StandInServer serveDir(String prefix, File dir) {
        server.createContext(prefix, exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String rel = exchange.getRequestURI().getPath().substring(prefix.length());
            File file = new File(dir, rel.isEmpty() || rel.endsWith("/") ? rel + "index.html" : rel);
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                send(exchange, 200, contentType(file.getName()), in.readAllBytes());
            }
        });
        return this;
    }

    /** Adds a handler; it sees every request under path. */
    public StandInServer handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().toString());
            handler.handle(exchange);
        });
        return this;
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) throws IOException {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/xml";
        String probed = Files.probeContentType(new File(name).toPath());
        return probed != null ? probed : "application/octet-stream";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
