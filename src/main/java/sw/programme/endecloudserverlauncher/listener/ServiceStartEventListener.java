package sw.programme.endecloudserverlauncher.listener;

import sw.programme.endecloudserverlauncher.ErrorCode;

/**
 * Callbacks for the service start phases and their errors, including the ports.
 */
public interface ServiceStartEventListener {
    void onInitializingServiceStart();

    void onServiceStartStarted(String serviceHttpPort, String serviceUdpPort);

    void onServiceStartError(ErrorCode errorCode);
}
