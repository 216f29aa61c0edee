/*
 * Watches the local app data directory on a background thread and calls the listener each time the
 * file named by GeneralDefine.OPEN_RUNNING_LAUNCHER_FILE_NAME is created or modified. Every
 * matching event fires the callback with no deduplication, so a write that the platform reports as
 * several events triggers it several times. A null directory or any failure is logged and ends the
 * thread.
 */
package sw.programme.endecloudserverlauncher.service;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.GeneralDefine;
import sw.programme.endecloudserverlauncher.listener.OpenRunningLauncherEventListener;

public class OpenRunningLauncherService {

    private static final Logger logger = LoggerFactory.getLogger(OpenRunningLauncherService.class);

    private final Path endecloudLocalAppDataPath;

    private final OpenRunningLauncherEventListener openRunningLauncherEventListener;

    public OpenRunningLauncherService(Path endecloudLocalAppDataPath, OpenRunningLauncherEventListener openRunningLauncherEventListener) {
        this.endecloudLocalAppDataPath = endecloudLocalAppDataPath;
        this.openRunningLauncherEventListener = openRunningLauncherEventListener;
    }

    /**
     * Returns immediately, since each call starts its own watcher thread; calling it twice
     * delivers each event twice.
     */
    public void initialize() {
        new Thread(() -> {
            try {
                if (this.endecloudLocalAppDataPath == null) {
                    throw new Exception("Unable to get local app data dir");
                }

                final String targetDir = this.endecloudLocalAppDataPath.toString();

                try (WatchService watchService = FileSystems.getDefault().newWatchService()) {

                    Path path = Paths.get(targetDir);
                    path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

                    WatchKey watchKey;

                    // Blocks in take() until events arrive; the loop ends only through an
                    // exception, such as an interruption, which is logged.
                    while ((watchKey = watchService.take()) != null) {

                        for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
                            Path filePath = (Path) watchEvent.context();

                            // Only the file name is compared, as whole path elements, and the
                            // file's contents are never read.
                            if (filePath.endsWith(GeneralDefine.OPEN_RUNNING_LAUNCHER_FILE_NAME)) {
                                if (this.openRunningLauncherEventListener != null) {
                                    this.openRunningLauncherEventListener.onOpenRunningLauncherTriggered();
                                }
                            }
                        }

                        // Reset is required for the key to report later changes to the directory.
                        watchKey.reset();
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }).start();
    }
}
