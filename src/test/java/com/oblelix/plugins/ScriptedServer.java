/*
 * Binds an HttpServer to the loopback address on a port the system picks and handles every path
 * with one handler. The handler records the path, four headers and the form body into requests. It
 * answers /search with searchJson and status 200, and every other path with aiText and aiStatus.
 * Tests set the answers from their own thread while the handler runs on pool threads.
 */
package com.oblelix.plugins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** A search and AI server on loopback whose answers each test sets; it keeps each request's path, headers and form. */
class ScriptedServer {
    /**
     * Volatile because the handler threads read these values after the test thread changes them.
     */
    volatile String searchJson = "{\"code\":0,\"data\":[]}";
    volatile int aiStatus = 200;
    volatile String aiText = "好的";
    /**
     * Written by handler threads while the test thread iterates or counts it, so a copy-on-write
     * list is used.
     */
    final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    ScriptedServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<>();
            request.put("path", exchange.getRequestURI().getPath());
            for (String header : new String[]{"token", "time", "key", "app"}) {
                // A header the client did not send is stored as null.
                request.put(header, exchange.getRequestHeaders().getFirst(header));
            }
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // Splitting with limit 2 keeps any '=' inside a value. Values are URL-decoded as
                // UTF-8 while keys are kept as sent.
                String[] parts = pair.split("=", 2);
                request.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            requests.add(request);
            // Any path other than /search gets the AI answer.
            boolean search = request.get("path").equals("/search");
            byte[] body = (search ? searchJson : aiText).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(search ? 200 : aiStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    long count(String path) {
        return requests.stream().filter(request -> request.get("path").equals(path)).count();
    }

    /**
     * Stops at once, with no delay for exchanges still open.
     */
    void stop() {
        server.stop(0);
    }
}
