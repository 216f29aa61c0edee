/*
 * Lists the outcomes a local command response can report, and maps unrecognised names to UNKNOWN.
 */
package sw.programme.endecloudserverlauncher.type;

public enum LocalCommandResponseStatus {
    UNKNOWN,
    OK,
    SYSTEM_ERROR;

    /**
     * Case-sensitive lookup, so "ok" or null returns UNKNOWN instead of throwing as valueOf would.
     */
    public static LocalCommandResponseStatus getByName(String name) {
        for (LocalCommandResponseStatus localCommandResponseStatus : LocalCommandResponseStatus.values()) {
            if (localCommandResponseStatus.name().equals(name)) {
                return localCommandResponseStatus;
            }
        }

        return UNKNOWN;
    }
}
