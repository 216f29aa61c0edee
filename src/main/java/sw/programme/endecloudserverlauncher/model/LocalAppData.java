/*
 * Resolves and creates a per-user data directory under Windows local app data. It tries the
 * LOCALAPPDATA variable, then user.home/AppData/Local, then user.home/Local Settings/Application
 * Data, and appends a fixed two-level subdirectory. Every failure, including running on a
 * non-Windows OS, is logged, and path stays null, so callers must handle a null getPath().
 */
package sw.programme.endecloudserverlauncher.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAppData {
    private static final Logger logger = LoggerFactory.getLogger(LocalAppData.class);
    private Path path;

    public LocalAppData() {
        try {
            if (!SystemUtils.IS_OS_WINDOWS) {
                // This throws only to reach the catch, which leaves path null on non-Windows
                // systems.
                throw new Exception("OS is not windows");
            }

            String localAppData = System.getenv("LOCALAPPDATA");
            Path localAppDataPath;
            if (localAppData != null) {
                localAppDataPath = Paths.get(localAppData);
            }
            else {
                String userHome = System.getProperty("user.home");
                if(userHome == null) {
                    throw new RuntimeException("Unable to get user home dir");
                }

                Path userHomePath = Paths.get(userHome);
                if (!Files.isDirectory(userHomePath)) {
                    throw new RuntimeException("Unable to get user home dir");
                }

                localAppDataPath = userHomePath.resolve(Paths.get("AppData", "Local"));
                if (!Files.isDirectory(localAppDataPath)) {
                    // The fallback path is not checked here; the isDirectory test below rejects it
                    // if it is also missing.
                    localAppDataPath = userHomePath.resolve(Paths.get("Local Settings", "Application Data"));
                }
            }

            if (!Files.isDirectory(localAppDataPath)) {
                throw new RuntimeException("Unable to get local app data dir");
            }

            // path is assigned before the directories are created, so if creation fails, getPath()
            // returns a path that may not exist.
            this.path = Paths.get(localAppDataPath.toString(), "Cipherlab", "EnDeCloud");
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public Path getPath() {
        return path;
    }
}
