/*
 * Immutable response values returned by the native getLocalCommandResponse call, all set once in
 * the constructor. Status stays a raw string here, not mapped to LocalCommandResponseStatus.
 */
package sw.programme.endecloudserverlauncher.model;

public class LocalCommandResponseData {
    private final String batchId;
    private final String command;
    private final String status;
    private final long timeMillis;
    private final String checksum;

    public LocalCommandResponseData(String batchId, String command, String status, long timeMillis, String checksum) {
        this.batchId = batchId;
        this.command = command;
        this.status = status;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getCommand() {
        return command;
    }

    public String getStatus() {
        return status;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getChecksum() {
        return checksum;
    }
}
