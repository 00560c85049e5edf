/*
 * Serves one fixed JSON body, built once from the given version code and name, at /version on
 * loopback only; main reads code, name and optional port.
 */
package com.welsavex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's update service: serves {"versionCode":N,"versionName":"S"} at /version on
 * localhost (the app's string update_url). Start it by hand:
 *   java stubs/com/welsavex/stubs/UpdateServer.java VERSION_CODE VERSION_NAME [PORT]
 */
public final class UpdateServer {
    public static final int PORT = 8765;

    private UpdateServer() {
    }

    public static HttpServer start(int port, long versionCode, String versionName) throws IOException {
        byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\"}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : PORT;
        start(port, Long.parseLong(args[0]), args[1]);
        System.out.println("update service on http://localhost:" + port + "/version: " + args[0] + " " + args[1]);
    }
}
