/*
 * Names the commands the launcher can issue locally, with UNKNOWN returned for any name that
 * matches none.
 */
package sw.programme.endecloudserverlauncher.type;

public enum LocalCommand {
    UNKNOWN,
    RESET_ADMIN_PASSWORD_TO_DEFAULT,
    SHUTDOWN_SERVICE,
    SHUTDOWN_FILE_SERVICE;

    /**
     * Exact, case-sensitive match on the constant name; null also yields UNKNOWN rather than an
     * exception.
     */
    public static LocalCommand getByName(String name) {
        for (LocalCommand localCommand : LocalCommand.values()) {
            if (localCommand.name().equals(name)) {
                return localCommand;
            }
        }

        return UNKNOWN;
    }
}
