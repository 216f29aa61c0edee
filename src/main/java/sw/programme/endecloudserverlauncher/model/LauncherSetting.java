package sw.programme.endecloudserverlauncher.model;

/**
 * The launcher's saved settings, read from and written to edcls.json with Gson.
 */
public class LauncherSetting {
    private String serverAddress;
    private String serverPort;

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }
}
