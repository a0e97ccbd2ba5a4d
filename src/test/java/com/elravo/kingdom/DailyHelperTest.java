package com.elravo.kingdom;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily bonus check's answer sets flag 502. */
@RunWith(RobolectricTestRunner.class)
public class DailyHelperTest {
    /**
     * Read by the server thread and changed by the test thread between checks, hence volatile.
     */
    private volatile String status = "200 OK", answer = "1", request;

    /**
     * Clears the log first, so waitFor can only succeed on the line this validation produces.
     */
    private static void check(String flag) throws Exception {
        EngineLog.clear();
        DailyHelper.ValidateBonus();
        NewBillingTest.waitFor(() -> EngineLog.has(flag));
    }

    @Test
    public void answerSetsFlag502() throws Exception {
        StartExample.start();
        // A plain socket server: TestServer's HttpServer takes the URL's "//dailybonus.php" for a host.
        try (ServerSocket server = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
            // Serves one request per connection and ends when accept throws, which happens once
            // try-with-resources closes the socket.
            new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        OutputStream out = s.getOutputStream();
                        // The Content-Length header tells the client exactly how many body bytes
                        // to read.
                        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer).getBytes());
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            check("mcSetFlags 502 1");
            assertTrue(request, request.startsWith("GET //dailybonus.php?a="));
            answer = "0";
            check("mcSetFlags 502 2");
            status = "500 Error";
            check("mcSetFlags 502 0");
        }
        check("mcSetFlags 502 0"); // no server
    }
}
