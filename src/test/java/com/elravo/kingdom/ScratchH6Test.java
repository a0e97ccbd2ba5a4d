package com.elravo.kingdom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchH6Test {
    @Test
    public void t() throws Exception {
        StartExample.start();
        ShadowLog.stream = System.out;
        IntLog.SetLogLevel("d-v-i-w-e");
        try (TestServer server = new TestServer("1")) {
            EngineLog.clear();
            try { java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://bonus.example//dailybonus.php?a=IjsqNmQ%2BISUjaCwiIWQxJSAtZTYpISUwPG90").openConnection(); c.connect(); System.out.println("CODE " + c.getResponseCode()); c.getInputStream().read(); } catch (Exception e) { e.printStackTrace(System.out); }
            Thread.sleep(3000);
            System.out.println("REQ " + server.requests + " LOG " + EngineLog.lines());
        }
    }
}
