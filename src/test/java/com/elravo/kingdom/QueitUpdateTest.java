/*
 * Checks quiet updates. FileDownloader in "quiet" mode writes a downloaded file under a qu_ name,
 * with a 4-byte header before the body. FlushFilesFromLastUpdate then moves it to its up_ name and
 * deletes the qu_cut file without creating an up_cut. loadFile afterwards hands the engine the
 * updated file. A second test shows that a download whose connection drops leaves no file behind.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A quiet update's download is put in place before the game loads, and the engine gets it. */
@RunWith(RobolectricTestRunner.class)
public class QueitUpdateTest {

    @Test
    public void downloadWithHeaderIsPutInPlaceAndLoaded() throws Exception {
        SDLActivity activity = StartExample.start();
        File download = activity.getFileStreamPath("qu_res_desc.bin");
        try (TestServer server = new TestServer("abc")) {
            new FileDownloader("http://game-server.example/data/res_desc.bin", "qu_res_desc.bin", "quiet");
            // The length is 7: the 4-byte header plus the 3-byte body "abc".
            NewBillingTest.waitFor(() -> download.length() == 7);
        }
        byte[] bytes = Files.readAllBytes(download.toPath());
        // The header is a big-endian number: 0, 0, 3, 0xE7 gives 3 × 256 + 231 = 999.
        assertArrayEquals(new byte[] {0, 0, 3, (byte) 0xE7}, Arrays.copyOf(bytes, 4)); // 999
        Files.write(activity.getFileStreamPath("qu_cut.bin").toPath(), new byte[] {0, 0});

        QueitUpdate.FlushFilesFromLastUpdate();
        assertTrue(activity.getFileStreamPath("up_res_desc.bin").exists());
        assertFalse(download.exists());
        assertFalse(activity.getFileStreamPath("qu_cut.bin").exists());
        assertFalse(activity.getFileStreamPath("up_cut.bin").exists());

        EngineLog.clear();
        // Cleared so that update versions from an earlier test do not change how loadFile treats
        // the file.
        SDLMain.failedUpdateVersions = null;
        SDLMain.loadFile("data/res_desc.bin", 0, 0, 0, 0);
        assertTrue(EngineLog.has("fetchFile 3"));
    }

    @Test
    public void downloadCutShortLeavesNoFile() throws Exception {
        File download = StartExample.start().getFileStreamPath("qu_res_desc.bin");
        // A bare socket on port 80 is used so the test can send a chunked reply that announces 9
        // bytes and delivers only 3.
        try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            new FileDownloader("http://game-server.example/data/res_desc.bin", "qu_res_desc.bin", "quiet");
            try (Socket client = server.accept()) {
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nabc".getBytes());
                // The partial file reaches 7 bytes (header plus "abc") while the connection is
                // open. After the socket closes, the file must be deleted.
                NewBillingTest.waitFor(() -> download.length() == 7);
            } // the connection drops
            NewBillingTest.waitFor(() -> !download.exists());
        }
    }
}
