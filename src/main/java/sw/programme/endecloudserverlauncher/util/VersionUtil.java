/*
 * Finds the server version by locating a jar whose name matches SERVER_JAR_NAME_PATTERN in the
 * working directory. It then reads build.version from the build-info properties packed inside that
 * jar. A found value is cached in a static field, so later calls skip the directory scan. A
 * failure returns GeneralDefine.UNKNOWN and is retried on the next call.
 */
package sw.programme.endecloudserverlauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.GeneralDefine;

public final class VersionUtil {

    private static final Logger logger = LoggerFactory.getLogger(VersionUtil.class);

    /**
     * Matches the fixed prefix, a dotted numeric version of at least two parts and an optional
     * suffix of letters, digits and hyphens. For example, the prefix followed by 2.1.0-RC1.jar
     * matches, while the prefix followed by 2.jar does not.
     */
    private static final Pattern SERVER_JAR_NAME_PATTERN = Pattern.compile("^cipherlab-endecloud-([0-9]+\\.)+[0-9]+[0-9a-zA-Z-]*\\.jar$");

    private static final String BUILD_INFO_PROPERTIES_ENTRY = "BOOT-INF/classes/META-INF/build-info.properties";

    private static String serverVersion = null;

    public static String getServerVersion() {
        try {
            // An empty cached value is treated as not found, and the scan is repeated.
            if (serverVersion != null && !serverVersion.isEmpty()) {
                return serverVersion;
            }

            // Resolved against the process working directory, so the result depends on where the
            // launcher was started.
            File currentDir = new File("./");

            String jarFileName = null;

            // Takes the first matching name in the order File.list returns, and that order is
            // unspecified when several versions are present.
            for (String fileName : Objects.requireNonNull(currentDir.list())) {
                Matcher matcher = SERVER_JAR_NAME_PATTERN.matcher(fileName);

                if (matcher.matches()) {
                    jarFileName = fileName;
                    break;
                }
            }

            if (jarFileName == null) {
                throw new Exception("Unable to find valid jar file");
            }

            JarFile jarFile = new JarFile(jarFileName);

            JarEntry jarEntry = jarFile.getJarEntry(BUILD_INFO_PROPERTIES_ENTRY);

            try (jarFile; BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(jarEntry)))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    // Matching is case-insensitive and also hits keys that merely contain
                    // build.version=. The value is the text between the first and second '=', so
                    // build.version=1.4.2 gives 1.4.2.
                    if (line.toLowerCase().contains("build.version=")) {
                        String[] info = line.split("=");
                        serverVersion = info[1].trim();
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            if (serverVersion.isEmpty()) {
                throw new Exception("build.version is empty");
            }

            return serverVersion;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return GeneralDefine.UNKNOWN;
    }

    private VersionUtil() {

    }
}
