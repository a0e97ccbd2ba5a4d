package com.elravo.kingdom;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in server on this machine (127.0.0.1, port 80) for the hosts that the code names;
 * the test hosts file maps those names here. It keeps each request ("METHOD uri" and its body)
 * and answers every request with the body it was given.
 */
public class TestServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<String> bodies = new CopyOnWriteArrayList<String>();
    public volatile int status = 200;
    public volatile byte[] answer;
    private final HttpServer server;

    public TestServer(String answer) throws IOException {
        this.answer = answer.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI());
            bodies.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            byte[] out = this.answer;
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
