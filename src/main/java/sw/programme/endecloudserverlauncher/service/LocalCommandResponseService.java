/*
 * Watches the local app data directory on a background thread and turns the creation or change of
 * either of two response files into a listener callback. A change to the main-service or
 * file-service response file selects a target. The response for that target is then loaded through
 * EnDeCloudLauncherDataManager. It reaches the listener only when its checksum is non-empty and
 * differs from the last one delivered. Any failure, including a null directory, is logged and ends
 * the thread, after which no further responses are noticed.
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

import sw.programme.endecloudserverlauncher.listener.LocalCommandEventListener;
import sw.programme.endecloudserverlauncher.manager.EnDeCloudLauncherDataManager;
import sw.programme.endecloudserverlauncher.model.LocalCommandResponseData;
import sw.programme.endecloudserverlauncher.type.LocalCommandTarget;

public class LocalCommandResponseService {

    private static final Logger logger = LoggerFactory.getLogger(LocalCommandResponseService.class);

    /**
     * These are the response file names watched in the directory; a change to any other file is
     * ignored.
     */
    private static final String MAIN_SERVICE_LOCAL_COMMAND_RESPONSE_FILE_NAME = "edc.lrsp";
    private static final String FILE_SERVICE_LOCAL_COMMAND_RESPONSE_FILE_NAME = "edcf.lrsp";

    private final Path endecloudLocalAppDataPath;

    private final LocalCommandEventListener localCommandEventListener;

    /**
     * Checksum of the last response accepted, shared by both targets and touched only by the
     * watcher thread. It starts empty, so the first non-empty checksum always passes the repeat
     * check.
     */
    private String lastChecksum = "";

    public LocalCommandResponseService(Path endecloudLocalAppDataPath, LocalCommandEventListener localCommandEventListener) {
        this.endecloudLocalAppDataPath = endecloudLocalAppDataPath;
        this.localCommandEventListener = localCommandEventListener;
    }

    /**
     * Returns at once, because the watching runs on a new thread started by each call.
     */
    public void initialize() {
        new Thread(() -> {
            try {
                if (endecloudLocalAppDataPath == null) {
                    throw new Exception("Unable to get local app data dir");
                }

                final String targetDir = this.endecloudLocalAppDataPath.toString();

                try (WatchService watchService = FileSystems.getDefault().newWatchService()) {

                    Path path = Paths.get(targetDir);
                    path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

                    WatchKey watchKey;

                    // take() blocks until the directory has pending events, so the loop waits
                    // instead of polling.
                    while ((watchKey = watchService.take()) != null) {

                        for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
                            // The event context is the file name relative to the watched
                            // directory. Path.endsWith compares whole name elements, so xedc.lrsp
                            // does not match edc.lrsp.
                            Path filePath = (Path) watchEvent.context();

                            LocalCommandTarget localCommandTarget = LocalCommandTarget.UNKNOWN;

                            if (filePath.endsWith(MAIN_SERVICE_LOCAL_COMMAND_RESPONSE_FILE_NAME)) {
                                localCommandTarget = LocalCommandTarget.MAIN_SERVICE;

                            } else if (filePath.endsWith(FILE_SERVICE_LOCAL_COMMAND_RESPONSE_FILE_NAME)) {
                                localCommandTarget = LocalCommandTarget.FILE_SERVICE;
                            }

                            if (localCommandTarget == LocalCommandTarget.UNKNOWN) {
                                continue;
                            }

                            LocalCommandResponseData localCommandResponseData = EnDeCloudLauncherDataManager.getLocalCommandResponse(localCommandTarget.name());

                            // Skips missing responses, responses without a checksum and repeats of
                            // the last checksum, so two events for the same unchanged content
                            // reach the listener once.
                            if (localCommandResponseData == null || localCommandResponseData.getChecksum() == null || localCommandResponseData.getChecksum().isEmpty() || localCommandResponseData.getChecksum().equals(this.lastChecksum)) {
                                continue;
                            }

                            // The checksum is recorded before the callback, so it counts as seen
                            // even when no listener is set.
                            this.lastChecksum = localCommandResponseData.getChecksum();

                            if (this.localCommandEventListener != null) {
                                this.localCommandEventListener.onLocalCommandResponseReceived(localCommandResponseData);
                            }
                        }

                        // Re-arms the key; without reset, take() delivers no further events for
                        // the directory.
                        watchKey.reset();
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }).start();
    }
}
