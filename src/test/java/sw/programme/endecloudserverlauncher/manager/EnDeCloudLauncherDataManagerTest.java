/*
 * Checks the data manager's export cipher: encryptFile then decryptFile must give back the exact
 * bytes, with progress that climbs strictly to 100. Decrypting a plain zip that was never
 * encrypted must not yield a readable entry.
 */
package sw.programme.endecloudserverlauncher.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnDeCloudLauncherDataManagerTest {

    /**
     * An empty worker handed to every call; it is not started here.
     */
    private final SwingWorker<Void, Void> worker = new SwingWorker<>() {
        @Override
        protected Void doInBackground() {
            return null;
        }
    };

    @Test
    void decryptingAnExportGivesBackTheOriginalBytesWithProgressUpTo100(@TempDir Path dir) throws Exception {
        byte[] original = new byte[200_000];
        // Seed 7 makes the 200,000 bytes the same on every run.
        new Random(7).nextBytes(original);
        Path archive = Files.write(dir.resolve("archive.zip"), original);
        Path exported = dir.resolve("EnDeCloud.cledc");
        Path imported = dir.resolve("imported.zip");

        List<Integer> encryptProgress = new ArrayList<>();
        assertEquals(0, EnDeCloudLauncherDataManager.encryptFile(archive.toString(), exported.toString(), encryptProgress::add, worker));
        // The output must differ from the input, so a plain copy would fail.
        assertFalse(java.util.Arrays.equals(original, Files.readAllBytes(exported)));

        List<Integer> decryptProgress = new ArrayList<>();
        assertEquals(0, EnDeCloudLauncherDataManager.decryptFile(exported.toString(), imported.toString(), decryptProgress::add, worker));
        assertArrayEquals(original, Files.readAllBytes(imported));

        for (List<Integer> progress : List.of(encryptProgress, decryptProgress)) {
            // The last reported value must be 100 in each direction.
            assertEquals(100, progress.get(progress.size() - 1));
            for (int i = 1; i < progress.size(); i++) {
                // Progress must rise strictly: 10, 55, 100 passes, while 50, 50, 100 fails on the
                // repeated value.
                assertFalse(progress.get(i) <= progress.get(i - 1), progress.toString());
            }
        }
    }

    @Test
    void decryptingAFileThatWasNeverEncryptedGivesNoArchive(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(plain)) {
            // A real zip with the info entry, but one never passed through encryptFile.
            zip.putNextEntry(new ZipEntry("/cledc-info.json"));
            zip.write("{\"archiveSize\":\"0\",\"logSize\":\"0\"}".getBytes());
            zip.closeEntry();
        }
        Path notExported = Files.write(dir.resolve("plain.cledc"), plain.toByteArray());
        Path imported = dir.resolve("imported.zip");

        // The return value is left unchecked; only what lands in the output file counts.
        EnDeCloudLauncherDataManager.decryptFile(notExported.toString(), imported.toString(), progress -> { }, worker);

        // A missing output file passes; one that exists must hold no entry or fail to read as a
        // zip.
        if (Files.exists(imported)) {
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(imported.toFile()))) {
                assertNull(zis.getNextEntry());
            } catch (ZipException expected) {
                // not an archive at all
            }
        }
    }
}
