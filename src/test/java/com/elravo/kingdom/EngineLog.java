package com.elravo.kingdom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** What the engine stand-in (libmain.so) was told: the lines of the file ENGINE_LOG names. */
public class EngineLog {
    private static final File FILE = new File(System.getenv("ENGINE_LOG"));

    public static void clear() {
        FILE.delete();
    }

    public static List<String> lines() throws IOException {
        return FILE.exists() ? Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8)
                : Collections.<String>emptyList();
    }

    /** Whether the engine was told exactly this line. */
    public static boolean has(String line) throws IOException {
        return lines().contains(line);
    }
}
