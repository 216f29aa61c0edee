/*
 * Immutable holder for two size values, kept as strings and set once in the constructor.
 */
package sw.programme.endecloudserverlauncher.model;

public class CLEDCInfo {
    private final String archiveSize;
    private final String logSize;

    public CLEDCInfo(String archiveSize, String logSize) {
        this.archiveSize = archiveSize;
        this.logSize = logSize;
    }

    public String getArchiveSize() {
        return archiveSize;
    }

    public String getLogSize() {
        return logSize;
    }
}
