/*
 * Handles the stop-service action by checking that PID files exist in the app-data directory and
 * then asking the launcher to shut the services down. A missing main-service PID aborts with
 * MAIN_PID_NOT_FOUND. A missing file-service PID is only logged, and shutdown still goes ahead.
 * The PIDs read here are not passed on; they serve only as presence checks before
 * EnDeCloudLauncher.shutdownService runs.
 */
package sw.programme.endecloudserverlauncher.listener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.EnDeCloudLauncher;
import sw.programme.endecloudserverlauncher.ErrorCode;
import sw.programme.endecloudserverlauncher.GeneralDefine;
import sw.programme.endecloudserverlauncher.util.ProcessUtil;

public class StopServiceActionListener implements ActionListener {
    private final Logger logger = LoggerFactory.getLogger(StopServiceActionListener.class);
    private final EnDeCloudLauncher enDeCloudLauncher;
    private final Path endecloudLocalAppDataPath;
    private final ServiceStopEventListener eventListener;

    public StopServiceActionListener(EnDeCloudLauncher enDeCloudLauncher, Path endecloudLocalAppDataPath, ServiceStopEventListener eventListener) {
        this.enDeCloudLauncher = enDeCloudLauncher;
        this.endecloudLocalAppDataPath = endecloudLocalAppDataPath;
        this.eventListener = eventListener;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        try {
            if (eventListener != null) {
                eventListener.onInitializingServiceStop();
            }

            // If the app-data path is null, toString() throws here, and the catch below reports
            // SYSTEM_ERROR.
            File mainServicePidFile = new File(endecloudLocalAppDataPath.toString() + "/" + GeneralDefine.MAIN_SERVICE_PID_FILE_NAME);
            String mainServicePid = ProcessUtil.getPid(mainServicePidFile);
            if (mainServicePid == null) {
                if (eventListener != null) {
                    eventListener.onServiceStopError(ErrorCode.MAIN_PID_NOT_FOUND);
                }
                return;
            }

            File fileServicePidFile = new File(endecloudLocalAppDataPath.toString() + "/" + GeneralDefine.FILE_SERVICE_PID_FILE_NAME);
            String fileServicePid = ProcessUtil.getPid(fileServicePidFile);
            // The listener is not told about this case; only the log records the code.
            if (fileServicePid == null) {
                logger.error("Some error occurred (code: " + ErrorCode.FILE_PID_NOT_FOUND.getCode() + ")");
            }

            // onServiceStopStarted precedes shutdownService, and both run synchronously on the
            // calling thread.
            if (eventListener != null) {
                eventListener.onServiceStopStarted();
            }
            enDeCloudLauncher.shutdownService();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (eventListener != null) {
                eventListener.onServiceStopError(ErrorCode.SYSTEM_ERROR);
            }
        }
    }
}
