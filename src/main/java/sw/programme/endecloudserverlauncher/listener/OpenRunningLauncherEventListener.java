/*
 * Callback invoked when opening the already running launcher is triggered.
 */
package sw.programme.endecloudserverlauncher.listener;

public interface OpenRunningLauncherEventListener {
    void onOpenRunningLauncherTriggered();
}
