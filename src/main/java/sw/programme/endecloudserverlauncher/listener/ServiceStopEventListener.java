/*
 * Callbacks for the phases of stopping the service: initializing, started, the command result as
 * text, or an error code.
 */
package sw.programme.endecloudserverlauncher.listener;

import sw.programme.endecloudserverlauncher.ErrorCode;

public interface ServiceStopEventListener {
    void onInitializingServiceStop();

    void onServiceStopStarted();

    void onServiceStopResult(String commandResult);

    void onServiceStopError(ErrorCode errorCode);
}
