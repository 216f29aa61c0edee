/*
 * Callback through which a local command's response data reaches its receiver.
 */
package sw.programme.endecloudserverlauncher.listener;

import sw.programme.endecloudserverlauncher.model.LocalCommandResponseData;

public interface LocalCommandEventListener {
    void onLocalCommandResponseReceived(LocalCommandResponseData localCommandResponseData);
}
