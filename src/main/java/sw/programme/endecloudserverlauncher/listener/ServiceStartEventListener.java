package sw.programme.endecloudserverlauncher.listener;

import sw.programme.endecloudserverlauncher.ErrorCode;

/**
 * Callbacks for the service start phases and their errors, including the server address and port.
 */
public interface ServiceStartEventListener {
    void onInitializingServiceStart();

    void onServiceStartStarted(String serverAddress, String serverPort);

    void onServiceStartError(ErrorCode errorCode);
}
