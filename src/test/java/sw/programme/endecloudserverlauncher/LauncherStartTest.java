/*
 * Runs the start script twice against a temporary LOCALAPPDATA to check that only one launcher
 * runs per data folder. The first launcher must lock edcl.lock and log its start line; the second
 * must write edcl.ocmd and exit with 0 while the first keeps running.
 */
package sw.programme.endecloudserverlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher with the README's start command (working folder: the run folder, see the
 * pom); needs a display.
 */
class LauncherStartTest {

    @Test
    void oneLauncherPerDataFolderAndASecondStartOpensTheRunningOne(@TempDir Path localAppData) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path dataDir = localAppData.resolve("Cipherlab").resolve("EnDeCloud");
        // Output is discarded so a full pipe buffer cannot stall the child process.
        ProcessBuilder start = new ProcessBuilder("bash", "../../stubs/start.sh").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        start.environment().put("LOCALAPPDATA", localAppData.toString());

        Process first = start.start();
        try {
            // Polls up to 150 times at 200 ms, 30 s in all; existence is checked first because
            // isHeld opens the file without creating it.
            for (int i = 0; i < 150 && !(Files.exists(dataDir.resolve("edcl.lock")) && ServiceLifecycleTest.isHeld(dataDir.resolve("edcl.lock"))); i++) {
                Thread.sleep(200);
            }
            assertTrue(ServiceLifecycleTest.isHeld(dataDir.resolve("edcl.lock")), "the launcher holds edcl.lock");
            assertTrue(Files.readString(dataDir.resolve("logs").resolve("launcher.log")).contains("Starting server launcher (server version: 1.0.0)"));

            Process second = start.start();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            assertTrue(Files.exists(dataDir.resolve("edcl.ocmd")));
            assertTrue(first.isAlive());
        } finally {
            // The first launcher is killed even when an assertion fails, and is awaited so it does
            // not outlive the test.
            first.destroy();
            first.waitFor();
        }
    }
}
