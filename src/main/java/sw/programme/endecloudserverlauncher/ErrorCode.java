package sw.programme.endecloudserverlauncher;

/**
 * Error codes reported to the user; every code is non-zero, since 0 means success.
 */
public enum ErrorCode {
    SYSTEM_ERROR(1),
    INVALID_SERVER_PORT(2),
    MAIN_JAR_NOT_FOUND(3),
    FILE_JAR_NOT_FOUND(4),
    MAIN_PID_NOT_FOUND(5),
    FILE_PID_NOT_FOUND(6),
    FAIL_TO_STOP_MAIN_SERVICE(7),
    FAIL_TO_STOP_FILE_SERVICE(8);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
