/*
 * Checks getServerVersion against jars it writes into the working folder. A name without a dotted
 * version gives Unknown, as does a jar without a version key; a matching jar yields its build
 * version, here found under the key Build.Version.
 */
package sw.programme.endecloudserverlauncher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Runs in a working folder of its own (see the pom), since VersionUtil reads the jars of "./".
 */
class VersionUtilTest {

    @Test
    void readsTheBuildVersionOfTheServerJarInTheWorkingFolder() throws Exception {
        // Every jar in the working folder is removed first, so only the jars written here are
        // seen.
        for (File file : new File("./").listFiles((dir, name) -> name.endsWith(".jar"))) {
            Files.delete(file.toPath());
        }

        // the name needs a dotted version
        Path unmatched = writeJar("cipherlab-endecloud-1.jar", "build.version=1\n");
        assertEquals("Unknown", VersionUtil.getServerVersion());
        Files.delete(unmatched);

        Path noVersion = writeJar("cipherlab-endecloud-2.0.1.jar", "build.name=server\n");
        assertEquals("Unknown", VersionUtil.getServerVersion());
        // Each case's jar is deleted so the next case sees only its own.
        Files.delete(noVersion);

        writeJar("cipherlab-endecloud-2.0.1-SNAPSHOT.jar", "build.name=server\nBuild.Version=2.0.1-SNAPSHOT\n");
        assertEquals("2.0.1-SNAPSHOT", VersionUtil.getServerVersion());
    }

    private static Path writeJar(String name, String buildInfo) throws Exception {
        Path jar = Path.of(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            // The version is read from this entry path inside the jar.
            out.putNextEntry(new JarEntry("BOOT-INF/classes/META-INF/build-info.properties"));
            out.write(buildInfo.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }
}
