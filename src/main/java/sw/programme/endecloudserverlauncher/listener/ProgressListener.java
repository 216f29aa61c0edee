/*
 * Callback for progress updates; ImportActionListener treats each value as a percent of its
 * current stage.
 */
package sw.programme.endecloudserverlauncher.listener;

public interface ProgressListener {
    void onProgress(int progress);
}
