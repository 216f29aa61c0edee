/*
 * Reads a process id from a text file, taking the first line that, once trimmed, parses as a
 * non-zero long.
 */
package sw.programme.endecloudserverlauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {

    private static final Logger logger = LoggerFactory.getLogger(ProcessUtil.class);

    private ProcessUtil() {

    }

    /**
     * Returns null when the file does not exist, holds no such line or cannot be read; read errors
     * are logged rather than thrown. Example: the lines "", "abc", " 4312 " yield "4312".
     */
    public static String getPid(File pidFile) {
        String pid = null;

        try {
            if (pidFile.exists()) {
                try (var reader = new BufferedReader(new FileReader(pidFile))) {
                    var line = reader.readLine();

                    while (line != null) {
                        line = line.trim();

                        if (!line.isEmpty() && NumberUtil.isInteger(line)) {
                            pid = line;
                            break;
                        }

                        line = reader.readLine();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return pid;
    }
}
