/*
 * Checks getPid: null for a missing file, otherwise the first trimmed line that is a non-zero
 * whole number. Blank, "pid" and "0" lines are skipped and "  4711 " gives 4711; a file with only
 * 0, 1.5 and blanks yields null.
 */
package sw.programme.endecloudserverlauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessUtilTest {

    @Test
    void readsTheFirstNonZeroNumberOfThePidFile(@TempDir Path dir) throws Exception {
        assertNull(ProcessUtil.getPid(dir.resolve("edc.pid").toFile()));

        File pidFile = Files.writeString(dir.resolve("edc.pid"), "\n  pid\n0\n  4711 \n42\n").toFile();
        assertEquals("4711", ProcessUtil.getPid(pidFile));

        Files.writeString(pidFile.toPath(), "0\n1.5\n\n");
        assertNull(ProcessUtil.getPid(pidFile));
    }
}
