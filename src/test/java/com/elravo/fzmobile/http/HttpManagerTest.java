/*
 * Exercises HttpManager's GET path against a local JDK HttpServer on a port the system picks. The
 * handler records each request's URI, Authorization and Cookie headers and answers "ok" with a
 * Set-Cookie, using 404 for /missing. This lets the test check query encoding, header passing,
 * domain-matched cookies, storing of the new cookie, and ERROR with the code on a 404. A second
 * test shows a refused connection surfacing as HttpHostConnectException. HttpManager is reached
 * through getInstance, so its cookie store is reset in finally.
 */
package com.elravo.fzmobile.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class HttpManagerTest {

    @Test
    public void sendsParamsHeadersAndMatchingCookiesAndKeepsSetCookies() throws Exception {
        // The handler runs on the server's threads, so recorded lines go into a list that is safe
        // to add to from them.
        List<String> seen = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port, read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "sid=new; Path=/");
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            // The content length 2 matches the two bytes of "ok" written below.
            exchange.sendResponseHeaders(status, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            BasicCookieStore store = new BasicCookieStore();
            BasicClientCookie mine = new BasicClientCookie("sid", "old");
            mine.setDomain("localhost");
            BasicClientCookie other = new BasicClientCookie("x", "1");
            // A cookie for another domain must not be sent to localhost, yet must stay in the
            // store afterwards.
            other.setDomain("elsewhere.example");
            store.addCookie(mine);
            store.addCookie(other);
            HttpManager manager = HttpManager.getInstance();
            manager.setCookieStore(store);
            HttpRequestConfig config = new HttpRequestConfig();
            config.addHeader(new HttpRequestHeader("Authorization", "token=t"));

            HttpResponseData data = manager.executeHttpGet("http://localhost:" + port + "/v2/init",
                    Arrays.asList(new HttpRequestParam("a b", "1&2"), new HttpRequestParam("c", null)), config);
            assertEquals(HttpResultType.OK, data.result);
            assertEquals("ok", data.response);
            // Trace: the space in "a b" becomes "+", the "&" in "1&2" becomes "%26" before the
            // "2", the null value of c becomes an empty value, and only the localhost cookie
            // sid=old is sent.
            assertEquals("/v2/init?a+b=1%262&c= token=t sid=old", seen.get(0));
            // The Set-Cookie answer replaced sid=old with sid=new while x=1 stays; names sorts, so
            // store order does not matter.
            assertEquals("[sid=new, x=1]", names(store));

            data = manager.executeHttpGet("http://localhost:" + port + "/missing", null, new HttpRequestConfig());
            assertEquals(HttpResultType.ERROR, data.result);
            assertEquals(404, data.returnCode);
            // A fresh config sends no Authorization header, printed as null, while the store now
            // sends sid=new.
            assertEquals("/missing null sid=new", seen.get(1));
        } finally {
            server.stop(0);
            HttpManager.getInstance().setCookieStore(null);
        }
    }

    /**
     * Sorted name=value pairs give a stable string whatever order getCookies returns.
     */
    static String names(BasicCookieStore store) {
        List<String> names = new ArrayList<String>();
        for (Cookie cookie : store.getCookies()) names.add(cookie.getName() + "=" + cookie.getValue());
        Collections.sort(names);
        return names.toString();
    }

    @Test(expected = HttpHostConnectException.class)
    public void refusedConnectionIsHostConnectError() throws Exception {
        // Binding port 0 and closing at once yields a port with no listener, so the connect is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        HttpManager.getInstance().executeHttpGet("http://localhost:" + port + "/", null, new HttpRequestConfig());
    }
}
