import sw.programme.endecloudserverlauncher.EnDeCloudLauncher;

/**
 * Stand-in for Windows, the launcher's only host. commons-lang3's SystemUtils reads os.name once,
 * when it loads, so os.name names Windows only while SystemUtils loads; the real value is back
 * before anything else runs (the JDK itself must keep seeing its own system). Then the launcher
 * starts as it does on Windows.
 */
public final class WindowsHost {

    public static void main(String[] args) throws Exception {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            Class.forName("org.apache.commons.lang3.SystemUtils");
        } finally {
            System.setProperty("os.name", osName);
        }

        EnDeCloudLauncher.main(args);
    }
}
