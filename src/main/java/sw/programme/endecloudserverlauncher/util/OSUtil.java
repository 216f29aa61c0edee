/*
 * Reports whether the JVM runs on Windows, using the commons-lang3 flag derived from the os.name
 * property.
 */
package sw.programme.endecloudserverlauncher.util;

import org.apache.commons.lang3.SystemUtils;

public class OSUtil {
    public static boolean isWindowsOS() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    private OSUtil() {

    }
}
