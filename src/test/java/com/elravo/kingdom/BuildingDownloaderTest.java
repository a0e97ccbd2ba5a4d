/*
 * Asks the engine bridge for a building image and then building info, both answered by a local
 * TestServer. It waits in EngineLog for each loaded-data callback: tag 0 for the image, the
 * building number 12 for info. The request path and fetchFile lines are checked alongside.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Building images and info reach the engine under their tag. */
@RunWith(RobolectricTestRunner.class)
public class BuildingDownloaderTest {

    @Test
    public void imageAndInfoReachEngine() throws Exception {
        StartExample.start();
        EngineLog.clear();
        try (TestServer server = new TestServer("PNG")) {
            SDLMain.mcRequestBuildingImage("tower.png");
            // The download finishes off the test thread, so the test polls the engine log until
            // the callback line appears.
            NewBillingTest.waitFor(() -> EngineLog.has("mcLoadedDataOrImage 0"));
            assertTrue(EngineLog.has("fetchFile 3"));
            assertTrue(server.requests.get(0).startsWith("GET game-server.example/building.php?a="));

            // The server answers later requests with the new body, so the info request gets
            // "info!".
            server.answer = "info!".getBytes();
            SDLMain.mcRequestBuildingInfo(12);
            NewBillingTest.waitFor(() -> EngineLog.has("mcLoadedDataOrImage 12"));
            assertTrue(EngineLog.has("fetchFile 5"));
        }
    }
}
