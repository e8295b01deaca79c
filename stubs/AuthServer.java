// Stand-in for the licence (authorization) server, which is not part of this project. It always
// refuses the licence: /token and /data answer 403. JDK only; run: java stubs/AuthServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AuthServer::handle);
        server.start();
        System.out.println("licence server stand-in on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(path + " " + decode(body));

        String reply;
        if (path.equals("/token") || path.equals("/data")) {
            reply = "{\"code\":403,\"msg\":\"licence refused by the stand-in server\"}";
        } else if (path.equals("/keepAlive") || path.startsWith("/notice/") || path.equals("/upgrade/notify")
                || path.equals("/logout")) {
            reply = "{\"code\":10000,\"msg\":\"ok\"}";
        } else {
            reply = "{\"code\":404,\"msg\":\"no such endpoint\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The JSON text of the form field s (Base64 of UTF-8 JSON).
     */
    private static String decode(String body) {
        for (String pair : body.split("&")) {
            if (pair.startsWith("s=")) {
                String s = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
            }
        }
        return "{}";
    }
}
