package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the friends' data files follow the server's versions and CRCs. */
@RunWith(RobolectricTestRunner.class)
public class MCFriendUpdaterTest {

    @Test
    public void changedCrcResetsLocalVersionAndFileIsDownloaded() throws Exception {
        SDLActivity activity = StartExample.start();
        File data = activity.getFileStreamPath("a.bin");
        Files.write(data.toPath(), "abc".getBytes()); // CRC 97 + 98 + 99
        MCFriendUpdater.mFilesNow = new MCFriendFile[50];
        MCFriendUpdater.AddFile("a.bin", 3, 3);
        MCFriendUpdater.SaveFiles();

        MCFriendUpdater.SetFilesVersions("a.bin,4,294,3");
        assertEquals(3, MCFriendUpdater.GetFileWithName("a.bin").mLocalVersion);
        MCFriendUpdater.SetFilesVersions("a.bin,4,295,3");
        MCFriendFile file = MCFriendUpdater.GetFileWithName("a.bin");
        assertEquals(0, file.mLocalVersion);

        try (TestServer server = new TestServer("defg")) {
            MCFriendUpdater.SetBaseURL("http://game-server.example/friends/");
            MCFriendUpdater.UpdateFiles(true);
            NewBillingTest.waitFor(() -> file.mLocalVersion == 4);
            assertTrue(server.requests.get(0).startsWith("GET game-server.example/friends/0004/a.bin"));
        }
        assertEquals("defg", new String(Files.readAllBytes(data.toPath())));
        MCFriendUpdater.LoadFiles();
        assertEquals(4, MCFriendUpdater.GetFileWithName("a.bin").mLocalVersion);
    }
}
