/*
 * A stand-in for the ad service, not the service itself: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the SDK's ad requests with the ads it was given, takes display and
 * click reports (refusing them while told to) and serves placeholder pictures.
 */
package com.jalnotra.adfill.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubAdServer {
    /** Every request's parameters, with its path under "path". */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    public volatile String ads;
    public volatile boolean refuse;
    private final HttpServer server;

    /** Serves on the loopback address at port (0: a free one) the given JSON array of ads. */
    public StubAdServer(int port, String ads) throws IOException {
        this.ads = ads;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ssp/getAd", this::getAd);
        server.createContext("/ssp/display", this::report);
        server.createContext("/ssp/click", this::report);
        server.createContext("/img/", this::image);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests made to one path. */
    public List<Map<String, String>> requests(String path) {
        return requests.stream().filter(r -> path.equals(r.get("path"))).toList();
    }

    private void getAd(HttpExchange ex) throws IOException {
        Map<String, String> query = record(ex, ex.getRequestURI().getRawQuery());
        String list = ads.trim();
        int count = list.length() - list.replace("{", "").length();
        if (query.getOrDefault("aid", "").isEmpty()) {
            send(ex, 200, "{\"res\":0,\"mg\":\"no app named\"}");
        } else if (count == 0) {
            send(ex, 200, "{\"res\":0,\"mg\":\"no ad to fill\"}");
        } else {
            String base = "http://127.0.0.1:" + port();
            send(ex, 200, "{\"res\":1,\"co\":" + count + ",\"ad\":"
                    + list.replace("{", "{\"giu\":\"" + base + "/img/\",\"su\":\"" + base + "\",") + "}");
        }
    }

    private void report(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            query = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("name");
        }
        record(ex, query);
        send(ex, 200, refuse ? "{\"res\":0}" : "{\"res\":1}");
    }

    private void image(HttpExchange ex) throws IOException {
        record(ex, null);
        try (InputStream in = StubAdServer.class.getResourceAsStream(ex.getRequestURI().getPath())) {
            if (in == null) {
                send(ex, 404, "");
            } else {
                byte[] body = in.readAllBytes();
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private Map<String, String> record(HttpExchange ex, String query) {
        Map<String, String> params = parse(query);
        params.put("path", ex.getRequestURI().getPath());
        requests.add(params);
        return params;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port, ads file (a JSON array of ads). */
    public static void main(String[] args) throws IOException {
        StubAdServer server = new StubAdServer(Integer.parseInt(args[0]), Files.readString(Path.of(args[1])));
        System.out.println("stand-in ad server on 127.0.0.1:" + server.port());
    }
}
