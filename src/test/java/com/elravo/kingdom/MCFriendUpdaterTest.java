/*
 * Checks that MCFriendUpdater keeps each friends' data file in step with the server.
 * SetFilesVersions takes "name,serverVersion,crc,size" entries. A CRC that differs from the local
 * file's sum resets the local version to 0, and UpdateFiles then downloads the file from the base
 * URL. The second test covers a download that fails with no server and one retried under a 404.
 * mFilesNow is static, so each test replaces it with a fresh 50-slot array before adding files.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friends' data files follow the server's versions and CRCs. */
@RunWith(RobolectricTestRunner.class)
public class MCFriendUpdaterTest {

    @Test
    public void changedCrcResetsLocalVersionAndFileIsDownloaded() throws Exception {
        SDLActivity activity = StartExample.start();
        activity.getApplicationInfo().targetSdkVersion = 24; // a platform that refuses world-readable files
        File data = activity.getFileStreamPath("a.bin");
        Files.write(data.toPath(), "abc".getBytes()); // CRC 97 + 98 + 99
        MCFriendUpdater.mFilesNow = new MCFriendFile[50];
        MCFriendUpdater.AddFile("a.bin", 3, 3);
        MCFriendUpdater.SaveFiles();

        // 294 equals the sum of the bytes of "abc", so the local copy is accepted and keeps
        // version 3.
        MCFriendUpdater.SetFilesVersions("a.bin,4,294,3");
        assertEquals(3, MCFriendUpdater.GetFileWithName("a.bin").mLocalVersion);
        // An entry without the size field is still read, and its server version 4 is taken.
        MCFriendUpdater.SetFilesVersions("a.bin,4,294"); // no size
        assertEquals(4, MCFriendUpdater.GetFileWithName("a.bin").mServerVersion);
        // 295 no longer matches the local sum of 294, so the local version drops to 0 and the file
        // becomes due for download.
        MCFriendUpdater.SetFilesVersions("a.bin,4,295,3");
        MCFriendFile file = MCFriendUpdater.GetFileWithName("a.bin");
        assertEquals(0, file.mLocalVersion);

        try (TestServer server = new TestServer("defg")) {
            MCFriendUpdater.SetBaseURL("http://game-server.example/friends/");
            MCFriendUpdater.UpdateFiles(true);
            NewBillingTest.waitFor(() -> file.mLocalVersion == 4);
            // The server version is zero-padded to four digits in the path, so version 4 is
            // fetched from .../0004/a.bin.
            assertTrue(server.requests.get(0).startsWith("GET game-server.example/friends/0004/a.bin"));
        }
        assertEquals("defg", new String(Files.readAllBytes(data.toPath())));
        // Reloading from storage still gives version 4, which shows that the new version was saved
        // after the download.
        MCFriendUpdater.LoadFiles();
        assertEquals(4, MCFriendUpdater.GetFileWithName("a.bin").mLocalVersion);
    }

    @Test
    public void failedDownloadsAreRetriedOffTheUiThreadAndLaterUpdatesRun() throws Exception {
        StartExample.start();
        MCFriendUpdater.mFilesNow = new MCFriendFile[50];
        MCFriendUpdater.AddFile("a.bin", 0, 1);
        MCFriendUpdater.SetBaseURL("http://game-server.example/friends/");
        MCFriendUpdater.UpdateFiles(true); // no server: the download fails
        // A download that fails with nothing listening removes the file's entry instead of keeping
        // it for later.
        NewBillingTest.waitFor(() -> MCFriendUpdater.GetFileWithName("a.bin") == null);

        MCFriendUpdater.AddFile("b.bin", 0, 1);
        SDLActivity.mTimeoutFriends = 10;
        try (TestServer server = new TestServer("x")) {
            server.status = 404;
            MCFriendUpdater.UpdateFiles(false);
            // More than one request while the server answers 404 shows that the update retries by
            // itself, without the main looper being idled. Switching to 200 then lets a later try
            // store b.bin at version 1.
            NewBillingTest.waitFor(() -> server.requests.size() > 1); // the UI thread is not run here
            server.status = 200;
            NewBillingTest.waitFor(() -> MCFriendUpdater.GetFileWithName("b.bin").mLocalVersion == 1);
        }
    }
}
