/*
 * Mutable record tying a fixed LocalCommand to a batch id and a response status, both updated
 * through setters. Until then the batch id is an empty string and the status is UNKNOWN.
 */
package sw.programme.endecloudserverlauncher.model;

import sw.programme.endecloudserverlauncher.type.LocalCommand;
import sw.programme.endecloudserverlauncher.type.LocalCommandResponseStatus;

public class LocalCommandRecord {
    private final LocalCommand localCommand;
    private String batchId;
    private LocalCommandResponseStatus localCommandResponseStatus;

    public LocalCommandRecord(LocalCommand localCommand) {
        this.localCommand = localCommand;
        // The empty string keeps getBatchId non-null until setBatchId is called, unless null is
        // passed there.
        this.batchId = "";
        localCommandResponseStatus = LocalCommandResponseStatus.UNKNOWN;
    }

    public LocalCommand getLocalCommand() {
        return localCommand;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public LocalCommandResponseStatus getLocalCommandResponseStatus() {
        return localCommandResponseStatus;
    }

    public void setLocalCommandResponseStatus(LocalCommandResponseStatus localCommandResponseStatus) {
        this.localCommandResponseStatus = localCommandResponseStatus;
    }
}
