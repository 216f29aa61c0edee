/*
 * Drives File > Export and File > Import through their listeners on a temporary data folder,
 * answering each chooser and option pane from the test thread. It exports, opens the export with
 * the data manager to check its contents, changes the folder and imports the export back. It then
 * feeds the importer a file of zeros, a truncated export and a freshly encrypted archive with root
 * entries. Listeners start through invokeLater so the test thread stays free to find and answer
 * the modal dialogs they open.
 */
package sw.programme.endecloudserverlauncher.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sw.programme.endecloudserverlauncher.EnDeCloudLauncher;
import sw.programme.endecloudserverlauncher.manager.EnDeCloudLauncherDataManager;
import sw.programme.endecloudserverlauncher.model.CLEDCInfo;

/**
 * File > Export and File > Import as a user runs them: needs a display (CI runs the tests under
 * xvfb-run); the dialogs are answered the way a user would.
 */
class ExportImportTest {

    /**
     * The message that every failed import here shows.
     */
    private static final String SOME_ERROR = "Some error occurred. Please try again later.";

    @Test
    void anExportImportedBackRestoresTheDataFolder(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path dataDir = Files.createDirectories(dir.resolve("EnDeCloud"));
        Files.createDirectories(dataDir.resolve("conf"));
        Files.createDirectories(dataDir.resolve("logs"));
        Files.writeString(dataDir.resolve("edcls.json"), "{\"serverPort\":\"8080\"}");
        Files.writeString(dataDir.resolve("conf/a.json"), "{\"a\":1}");
        // a file whose name also stands in its folder's name
        Files.createDirectories(dataDir.resolve("db"));
        Files.writeString(dataDir.resolve("db/d"), "d data");
        // 9 bytes: 8 for "log line" plus the newline; the export's info entry must report this as
        // logSize.
        Files.writeString(dataDir.resolve("logs/launcher.log"), "log line\n");
        // This file must not reach the export, as checked below.
        Files.writeString(dataDir.resolve("edc.pid"), "4711\n");

        // set as main() sets it before the launcher is built
        Field dataPath = EnDeCloudLauncher.class.getDeclaredField("endecloudLocalAppDataPath");
        dataPath.setAccessible(true);
        dataPath.set(null, dataDir);
        AtomicReference<EnDeCloudLauncher> launcher = new AtomicReference<>();
        // The launcher is built on the event thread; the reference carries it out of the lambda.
        SwingUtilities.invokeAndWait(() -> launcher.set(new EnDeCloudLauncher()));
        ExportActionListener export = new ExportActionListener(launcher.get(), dataDir);
        ImportActionListener importing = new ImportActionListener(launcher.get(), dataDir);

        Path exported = dir.resolve("EnDeCloud.cledc");
        start(export);
        choose(exported);
        assertEquals("Configurations has been exported successfully.", answer(JOptionPane.OK_OPTION));

        // the info entry counts the logs apart; lock, pid, command and reply files stay out
        Path archive = dir.resolve("archive.zip");
        // Decrypts with a no-op progress callback and an unstarted worker, to read the archive
        // that the export wraps.
        assertEquals(0, EnDeCloudLauncherDataManager.decryptFile(exported.toString(), archive.toString(), progress -> { }, idleWorker()));
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive.toFile()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // No entry may end with edc.pid, whatever folder prefix the archive gives it.
                assertFalse(entry.getName().endsWith("edc.pid"));
                if (entry.getName().endsWith("cledc-info.json")) {
                    CLEDCInfo info = new Gson().fromJson(new String(zis.readAllBytes()), CLEDCInfo.class);
                    assertEquals("9", info.getLogSize());
                }
            }
        }

        // Changes made after the export, to see which of them the import undoes.
        Files.writeString(dataDir.resolve("conf/a.json"), "changed");
        Files.writeString(dataDir.resolve("conf/b.json"), "not exported");
        Files.writeString(dataDir.resolve("logs/launcher.log"), "newer log\n");
        start(importing);
        // Yes answers the confirmation that comes before the file chooser.
        answer(JOptionPane.YES_OPTION);
        choose(exported);
        assertEquals("Configurations has been imported successfully.", answer(JOptionPane.OK_OPTION));
        assertEquals("{\"a\":1}", Files.readString(dataDir.resolve("conf/a.json")));
        // b.json, which the export never had, is gone, so the import replaces the folder's
        // contents instead of merging them.
        assertFalse(Files.exists(dataDir.resolve("conf/b.json")));
        assertEquals("d data", Files.readString(dataDir.resolve("db/d")));
        assertFalse(Files.exists(dataDir.resolve("b")));
        // The log keeps its newer text, so logs are not restored from the export.
        assertEquals("newer log\n", Files.readString(dataDir.resolve("logs/launcher.log")));
        assertEquals("{\"serverPort\":\"8080\"}", Files.readString(dataDir.resolve("edcls.json")));

        // a file that is not an export ends in the error dialog and leaves the data folder alone
        start(importing);
        answer(JOptionPane.YES_OPTION);
        // 4096 zero bytes under the export extension; the import must fail before it touches the
        // folder.
        choose(Files.write(dir.resolve("other.cledc"), new byte[4096]));
        assertEquals(SOME_ERROR, answer(JOptionPane.OK_OPTION));
        assertTrue(Files.exists(dataDir.resolve("conf/a.json")));

        // so does an export that lost its last byte
        byte[] exportedBytes = Files.readAllBytes(exported);
        start(importing);
        answer(JOptionPane.YES_OPTION);
        choose(Files.write(dir.resolve("cut.cledc"), Arrays.copyOf(exportedBytes, exportedBytes.length - 1)));
        assertEquals(SOME_ERROR, answer(JOptionPane.OK_OPTION));
        // conf/a.json still exists, so neither bad file cleared the folder.
        assertTrue(Files.exists(dataDir.resolve("conf/a.json")));

        // entries at the archive's root without a leading slash are imported as well
        Path rootArchive = dir.resolve("root.zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(rootArchive))) {
            zos.putNextEntry(new ZipEntry("cledc-info.json"));
            // archiveSize 7 matches the 7 bytes of top.json's content.
            zos.write("{\"archiveSize\":\"7\",\"logSize\":\"0\"}".getBytes());
            zos.putNextEntry(new ZipEntry("top.json"));
            zos.write("{\"t\":1}".getBytes());
        }
        Path rootExport = dir.resolve("root.cledc");
        // Encrypts the hand-built archive with the data manager, giving an importable file without
        // going through Export.
        assertEquals(0, EnDeCloudLauncherDataManager.encryptFile(rootArchive.toString(), rootExport.toString(), progress -> { }, idleWorker()));
        start(importing);
        answer(JOptionPane.YES_OPTION);
        choose(rootExport);
        assertEquals("Configurations has been imported successfully.", answer(JOptionPane.OK_OPTION));
        // A root entry lands directly in the data folder.
        assertEquals("{\"t\":1}", Files.readString(dataDir.resolve("top.json")));
    }

    private static void start(ActionListener listener) {
        // Runs the listener on the event thread without waiting, since it blocks there on modal
        // dialogs.
        SwingUtilities.invokeLater(() -> listener.actionPerformed(null));
    }

    private static void choose(Path file) throws Exception {
        JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            // Approving closes the chooser as if the user had pressed its approve button.
            chooser.approveSelection();
        });
    }

    /**
     * Answers the next option dialog with the value and returns its message.
     */
    static Object answer(int value) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        Object message = pane.getMessage();
        // Setting the value on the pane closes the dialog that shows it, with that value as the
        // chosen option.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        return message;
    }

    private static <T extends Component> T waitFor(Class<T> type) throws Exception {
        // Tries up to 300 times with 100 ms pauses, 30 s in all, searching every showing window on
        // the event thread; the first match wins.
        for (int i = 0; i < 300; i++) {
            AtomicReference<T> found = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && found.get() == null) {
                        found.set(find(window, type));
                    }
                }
            });
            if (found.get() != null) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static <T extends Component> T find(Component component, Class<T> type) {
        // Searches the component tree depth-first and returns the first component of the type, or
        // null.
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SwingWorker<Void, Void> idleWorker() {
        // Does nothing and is not started here; it only fills the worker parameter of encryptFile
        // and decryptFile.
        return new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                return null;
            }
        };
    }
}
