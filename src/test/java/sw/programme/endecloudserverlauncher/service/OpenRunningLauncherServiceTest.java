/*
 * Starts the open-command watcher on a temporary folder and checks that writing another file does
 * not fire its callback, while writing edcl.ocmd fires it within 10 s.
 */
package sw.programme.endecloudserverlauncher.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenRunningLauncherServiceTest {

    @Test
    void aSecondLauncherWritingTheOpenCommandOpensTheRunningOne(@TempDir Path dataDir) throws Exception {
        CountDownLatch opened = new CountDownLatch(1);
        new OpenRunningLauncherService(dataDir, opened::countDown).initialize();
        // Gives the watcher half a second to start before any file is written.
        Thread.sleep(500);

        Files.writeString(dataDir.resolve("edcls.json"), "{}");
        assertFalse(opened.await(1, TimeUnit.SECONDS));

        Files.writeString(dataDir.resolve("edcl.ocmd"), String.valueOf(System.currentTimeMillis()));

        assertTrue(opened.await(10, TimeUnit.SECONDS));
    }
}
