/*
 * A stand-in for the Jonas chat server, used for running and testing the app here. It serves
 * POST /api/chat: {"message": "open <name>"} gets an open action for
 * https://jonas.example/open/<name>, any other message gets a reply that repeats it back, and a
 * body without a non-empty "message" gets HTTP 400. It serves HTTPS when javax.net.ssl.keyStore
 * is set, plain HTTP otherwise.
 * Start: java [-Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=...] stubs/example/jonas/ChatServer.java PORT
 */
package example.jonas;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ChatServer {

    public static HttpServer start(int port) throws Exception {
        InetSocketAddress address = new InetSocketAddress(port);
        HttpServer server;

        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }

        server.createContext("/api/chat", exchange -> {
            int status = 400;
            String answer = "{\"error\":\"message missing\"}";

            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String message = "POST".equals(exchange.getRequestMethod())
                        ? new JSONObject(body).optString("message").trim() : "";

                if (!message.isEmpty()) {
                    JSONObject js = new JSONObject();

                    if (message.toLowerCase().startsWith("open ")) {
                        String name = message.substring(5).trim();
                        js.put("reply", "Opening " + name);
                        js.put("action", new JSONObject()
                                .put("type", "open")
                                .put("url", "https://jonas.example/open/"
                                        + URLEncoder.encode(name, StandardCharsets.UTF_8)));
                    } else {
                        js.put("reply", "You said: " + message);
                    }

                    status = 200;
                    answer = js.toString();
                }
            } catch (Exception ignored) {
                // A body that is not JSON is answered with 400.
            }

            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });

        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("Chat server stand-in listening on port " + args[0]);
    }
}
