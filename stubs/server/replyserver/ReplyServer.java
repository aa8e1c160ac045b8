// Stand-in for the plug-in's search server (search_url) and AI server (ai_url), which can't be had here.
// JDK only, on loopback. Start it from the project folder:
//   java -Dport=8765 -Dtoken=demo-token -Dsalt=demo-salt stubs/server/replyserver/ReplyServer.java
// Both paths check the request's token and its signature, key = md5(time + salt).
// POST /search (form keyword, gender): the entries of replies.tsv whose keyword occurs in the text and
//   whose gender fits, as {"code":0,"data":[{"id":..,"content":..}]}; a bad token gives code -100, a bad key -1.
// POST /ai (form prompt, style, gender, style_id, custom_id): a plain stand-in for the AI model, no model
//   behind it: a reply made from the prompt and the style, streamed in flushed pieces; a bad token or key
//   gives 401 or 403 with a short text.

package replyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplyServer {
    private static final int PIECE = 4;
    private static final long PIECE_DELAY_MS = 40;

    private final HttpServer server;
    private final String token;
    private final String salt;
    private final List<String[]> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        ReplyServer server = new ReplyServer(Integer.getInteger("port", 8765), System.getProperty("token", "demo-token"),
                System.getProperty("salt", "demo-salt"), Path.of(System.getProperty("data", "stubs/server/replies.tsv")));
        System.out.println("ReplyServer on http://127.0.0.1:" + server.port() + "/search and /ai");
    }

    public ReplyServer(int port, String token, String salt, Path data) throws IOException {
        this.token = token;
        this.salt = salt;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) entries.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", this::search);
        server.createContext("/ai", this::ai);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String json;
        if (!token.equals(exchange.getRequestHeaders().getFirst("token"))) {
            json = "{\"code\":-100,\"data\":\"请重新登录\"}";
        } else if (!signed(exchange)) {
            json = "{\"code\":-1,\"data\":\"签名错误\"}";
        } else {
            String text = form.getOrDefault("keyword", "");
            String gender = form.getOrDefault("gender", "0");
            StringBuilder list = new StringBuilder();
            for (String[] entry : entries) {
                if (text.contains(entry[1]) && (entry[2].equals("0") || entry[2].equals(gender))) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(entry[0])
                            .append(",\"content\":\"").append(escape(entry[3])).append("\"}");
                }
            }
            json = "{\"code\":0,\"data\":[" + list + "]}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void ai(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        int status = !token.equals(exchange.getRequestHeaders().getFirst("token")) ? 401 : signed(exchange) ? 200 : 403;
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (status != 200) {
            byte[] body = (status == 401 ? "bad token" : "bad signature").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        String prompt = form.getOrDefault("prompt", "");
        String reply = "（" + form.getOrDefault("style", "") + "）听你说“" + prompt + "”，我想这样回："
                + prompt.replace("？", "").replace("?", "") + "？当然想和你多聊聊。";
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < reply.length(); i += PIECE) {
                out.write(reply.substring(i, Math.min(reply.length(), i + PIECE)).getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(PIECE_DELAY_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** key must be md5(time + salt), made as FloatKeyboard.md5 makes it. */
    private boolean signed(HttpExchange exchange) {
        String time = exchange.getRequestHeaders().getFirst("time");
        String key = exchange.getRequestHeaders().getFirst("key");
        return time != null && md5(time + salt).equals(key);
    }

    private static String md5(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
