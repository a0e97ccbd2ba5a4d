/*
 * Checks what SDLMain.loadFile hands the engine, as seen in EngineLog lines "fetchFile N", where N
 * is the number of bytes fetched. Each test starts the app and clears the log first. One test
 * covers the choice between a newer update file and a version marked failed; the other covers data
 * read from a registered pack file and unzipped.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What SDLMain.loadFile hands the engine. */
@RunWith(RobolectricTestRunner.class)
public class SDLMainLoadFileTest {
    private SDLActivity activity;

    @Before
    public void start() throws Exception {
        activity = StartExample.start();
        EngineLog.clear();
    }

    /**
     * Writes the update file as a version int followed by the raw data.
     */
    private void writeUpFile(int version, String data) throws Exception {
        try (OutputStream out = activity.openFileOutput("up_res_desc.bin", 0)) {
            AutoUpgrade.WriteInt(out, version);
            out.write(data.getBytes());
        }
    }

    @Test
    public void newerUpFileIsTakenUnlessItsVersionFailed() throws Exception {
        // Marks version 7 failed in the preferences and sets the static failedUpdateVersions field
        // to null before the first load.
        activity.getSharedPreferences("MyCountry_flags", 0).edit().putString("failed_versions", "7").commit();
        SDLMain.failedUpdateVersions = null;
        writeUpFile(5, "abc");
        SDLMain.loadFile("data/res_desc.bin", 0, 0, 0, 0);
        // Version 5 is not in the failed list, so its 3 bytes "abc" are fetched.
        assertTrue(EngineLog.has("fetchFile 3"));

        EngineLog.clear();
        writeUpFile(7, "abc");
        SDLMain.loadFile("data/res_desc.bin", 0, 0, 0, 0);
        // Version 7 is in the failed list, so loadFile falls back to the asset, which has 0 bytes.
        assertTrue(EngineLog.lines().toString(), EngineLog.has("fetchFile 0")); // the empty asset
    }

    @Test
    public void gzipPackDataReachesFetchFileUnzipped() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(new byte[1000]);
        }
        File pack = new File(activity.getFilesDir(), "pack.bin");
        try (OutputStream out = new FileOutputStream(pack)) {
            // The zeros put the gzip data at 8 + 20 + 5 = 33 bytes into the file.
            out.write(new byte[8 + 20 + 5]); // header, the pack's 20 bytes, 5 bytes before the file
            out.write(gz.toByteArray());
        }
        SDLMain.registerPackFile(pack.getPath(), 1, 8);
        // Offset 5 and length gz.size() select the gzip bytes; 1000 zero bytes must reach the
        // engine after unzipping.
        SDLMain.loadFile("data/x.bin", 0, 0x41, 5, gz.size());
        assertTrue(EngineLog.lines().toString(), EngineLog.has("fetchFile 1000"));
    }
}
