/*
 * Plays the authorization server by decoding each request's s field as the client encodes it, so
 * tests can assert on parameters and script replies per path. Requests arrive on the HttpServer's
 * threads while tests read on their own, hence the concurrent collections; reset must run before
 * each test.
 */
package com.lormetix;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.lormetix.config.AuthConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The tests' authorization server on 127.0.0.1: records each request's path and decoded
 * parameters, refuses /token and /data with 403 and answers every other path with 10000, unless a
 * test sets another reply. One instance serves all tests, since the client's state is static.
 */
public class LocalAuthServer {
    public static final String REFUSAL = "licence refused";

    private static LocalAuthServer shared;

    private final HttpServer server;
    private final List<Object[]> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();

    private LocalAuthServer() throws IOException {
        // Port 0 lets the system choose a free port, read back by url(); backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root receives every path.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The shared server with no records and default replies, and the client's state cleared and
     * pointed at it.
     */
    public static synchronized LocalAuthServer reset() throws IOException {
        if (shared == null) {
            shared = new LocalAuthServer();
        }
        shared.requests.clear();
        shared.replies.clear();
        // A fresh config restores retry settings a test may have changed, such as a max interval
        // of 8.
        AuthConfig config = new AuthConfig();
        config.setUrl(shared.url());
        config.setAppKey("test-key");
        Attr.authConfig = config;
        Attr.TOKEN = null;
        Attr.OFFLINE = false;
        Attr.canEncrypt = false;
        // Zeroes the counts and empties the message left by the previous test.
        ClientLogin.initApp();
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An address on this machine where nothing listens. */
    public static String deadUrl() throws IOException {
        // The socket takes a free port and closes at once, so a request there finds nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    public void reply(String path, String body) {
        replies.put(path, body.getBytes(CharsetUtil.CHARSET_UTF_8));
    }

    /**
     * Raw bytes, for binary replies such as upgrade archives.
     */
    public void serve(String path, byte[] content) {
        replies.put(path, content);
    }

    public List<String> paths() {
        return requests.stream().map(r -> (String) r[0]).collect(Collectors.toList());
    }

    public List<JSONObject> received(String path) {
        // Parameters come in arrival order, so get(0) is the first request to that path.
        return requests.stream().filter(r -> path.equals(r[0])).map(r -> (JSONObject) r[1])
                .collect(Collectors.toList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = IoUtil.read(exchange.getRequestBody(), CharsetUtil.CHARSET_UTF_8);
        // A body without an s field is recorded as empty parameters rather than failing.
        String s = HttpUtil.decodeParamMap(body, CharsetUtil.CHARSET_UTF_8).get("s");
        JSONObject params = s == null ? new JSONObject()
                : JSONUtil.parseObj(new String(Base64.getDecoder().decode(s), CharsetUtil.CHARSET_UTF_8));
        requests.add(new Object[]{path, params});

        byte[] reply = replies.get(path);
        if (reply == null) {
            boolean licence = "/token".equals(path) || "/data".equals(path);
            // /token and /data are refused with code 403 and REFUSAL, so a test must script a
            // grant; every other path answers 10000.
            reply = (licence ? "{\"code\":403,\"msg\":\"" + REFUSAL + "\"}" : "{\"code\":10000,\"msg\":\"ok\"}")
                    .getBytes(CharsetUtil.CHARSET_UTF_8);
        }
        // The HTTP status is always 200; success or refusal travels only in the body's code.
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
