/*
 * Logback property definer giving the log directory as the local app data path plus "/logs". The
 * path is resolved once, when Logback builds this definer.
 */
package sw.programme.endecloudserverlauncher.model;

import ch.qos.logback.core.PropertyDefinerBase;

import java.nio.file.Path;

public class LoggerPathDefiner extends PropertyDefinerBase {
    private static final String LOGS_DIR_NAME = "logs";
    private final LocalAppData localAppData;

    public LoggerPathDefiner() {
        this.localAppData = new LocalAppData();
    }

    @Override
    public String getPropertyValue() {
        Path localAppDataPath = localAppData.getPath();

        final String value;
        // When LocalAppData could not resolve a path, the value falls back to the relative "logs",
        // which resolves against the working directory.
        if (localAppDataPath == null || localAppDataPath.toString().isEmpty()) {
            value = LOGS_DIR_NAME;
        }
        else {
            value = String.format("%s/%s", localAppDataPath.toString(), LOGS_DIR_NAME);
        }

        return value;
    }
}
