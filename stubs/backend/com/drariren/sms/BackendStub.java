// Stand-in for the app's backend server, which can't be had here: keeps the filter customizations
// document in memory, answers GET /filtercustomizations with what was last PUT there (an empty
// list at first) and stores each PUT. Run alone: java stubs/backend/com/drariren/sms/BackendStub.java PORT
package com.drariren.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BackendStub {

    private final HttpServer server;
    private volatile byte[] document = "{\"domains\":[]}".getBytes(StandardCharsets.UTF_8);

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/filtercustomizations", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("PUT")) {
            document = exchange.getRequestBody().readAllBytes();
        }
        byte[] body = document;
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(Integer.parseInt(args[0]));
    }
}
