/*
 * Checks that GeneralDefine.isIgnoringFile skips lock, pid, command and reply files but keeps the
 * settings and log files, an upper-case name and a name with an extra suffix, so the match is
 * case-sensitive and on the name's end.
 */
package sw.programme.endecloudserverlauncher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class GeneralDefineTest {

    @Test
    void exportLeavesOutLockPidCommandAndReplyFilesOnly() {
        for (String name : new String[] {"edc.lock", "edcf.pid", "edcl.ocmd", "edc.lcmd", "edcf.lrsp"}) {
            assertTrue(GeneralDefine.isIgnoringFile(new File(name)), name);
        }
        for (String name : new String[] {"edcls.json", "EDC.LOCK", "edc.lock.bak", "launcher.log"}) {
            assertFalse(GeneralDefine.isIgnoringFile(new File(name)), name);
        }
    }
}
