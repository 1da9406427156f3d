package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on this machine (loopback, a free port) standing in for one of the app's
 * servers; each subclass checks and keeps what it is sent.
 */
public abstract class StandInServer {
    private final HttpServer server;
    private final String path;

    protected StandInServer(String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = "POST".equals(exchange.getRequestMethod()) ? answer(exchange.getRequestHeaders(), body) : 405;
            byte[] reply = String.valueOf(status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** Checks and keeps one request; returns the HTTP status to answer with. */
    protected abstract int answer(Headers headers, String body);

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
