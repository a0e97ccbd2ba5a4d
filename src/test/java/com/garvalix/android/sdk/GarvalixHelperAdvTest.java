package com.garvalix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvalixHelperAdvTest {

    /** A TLS context for action.garvalix.com (a key made by keytool), trusted by this JVM's https. */
    private static SSLContext tls() throws Exception {
        File ks = new File(Files.createTempDirectory("tls").toFile(), "ks.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "s",
                "-dname", "CN=action.garvalix.com", "-ext", "SAN=dns:action.garvalix.com")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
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
        return ctx;
    }

    @Test
    public void reportDownloadReportsOnceThenTheMarkerFileStopsIt() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write("OK".getBytes());
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GarvalixHelperAdv.reportDownload(activity, "svc7");
            GarvalixHelperAdv.reportDownload(activity, "svc7");

            assertEquals(1, requests.size());
            assertTrue(requests.get(0), requests.get(0).matches("/\\?e=4&t=svc7&c=[0-9a-f-]{36}"));
            assertTrue(new File(activity.getFilesDir(), "garvalixDownloadReported").exists());
        } finally {
            server.stop(0);
        }
    }
}
