package com.elravo.kingdom;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A plain stand-in server on this machine (127.0.0.1, port 80) for the hosts that the code names;
 * the test hosts file maps those names here. It keeps each request ("METHOD uri" and its body)
 * and answers every request with the body it was given. {@link #https} makes one with TLS on port 443.
 */
public class TestServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<String> bodies = new CopyOnWriteArrayList<String>();
    public volatile int status = 200;
    public volatile byte[] answer;
    /** When set, makes each answer from the request's body in place of {@link #answer}. */
    public volatile Function<String, String> reply;
    private final HttpServer server;

    public TestServer(String answer) throws IOException {
        this(answer, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
    }

    /** The server with TLS on port 443, its key made by keytool for the hosts, trusted by this JVM's https. */
    public static TestServer https(String answer, String... hosts) throws Exception {
        File ks = new File(Files.createTempDirectory("tls").toFile(), "ks.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "s",
                "-dname", "CN=" + hosts[0], "-ext", "SAN=dns:" + String.join(",dns:", hosts))
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        return new TestServer(answer, server);
    }

    private TestServer(String answer, HttpServer server) {
        this.answer = answer.getBytes(StandardCharsets.UTF_8);
        this.server = server;
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            bodies.add(body);
            byte[] out = reply == null ? this.answer : reply.apply(body).getBytes(StandardCharsets.UTF_8);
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
