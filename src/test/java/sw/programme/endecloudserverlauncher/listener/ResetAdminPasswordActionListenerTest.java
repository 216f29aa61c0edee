/*
 * Clicks File > Reset Admin Password on a launcher whose command file cannot be written, and
 * checks that the user confirms, sees the failure message and gets the menu item back. The
 * launcher's private data path, menu bar and running flag are set through reflection, since
 * neither main nor createAndShowGUI runs here.
 */
package sw.programme.endecloudserverlauncher.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sw.programme.endecloudserverlauncher.EnDeCloudLauncher;
import sw.programme.endecloudserverlauncher.manager.EnDeCloudLauncherDataManager;

/**
 * File > Reset Admin Password as a user runs it while the service runs; needs a display.
 */
class ResetAdminPasswordActionListenerTest {

    @Test
    void aResetThatCannotBeSentIsReportedAndCanBeAskedForAgain(@TempDir Path dataDir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // a folder where the command file is written makes sending the command fail
        Files.createDirectories(dataDir.resolve("edc-tmp.lcmd"));
        // initialize must succeed so that only the command write fails.
        assertEquals(0, EnDeCloudLauncherDataManager.initialize(dataDir.toString()));
        Field dataPath = EnDeCloudLauncher.class.getDeclaredField("endecloudLocalAppDataPath");
        dataPath.setAccessible(true);
        dataPath.set(null, dataDir);
        AtomicReference<EnDeCloudLauncher> launcher = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> launcher.set(new EnDeCloudLauncher()));

        // the menu as createAndShowGUI builds it, with the service seen running
        Method createMenuBar = EnDeCloudLauncher.class.getDeclaredMethod("createMenuBar");
        createMenuBar.setAccessible(true);
        // Fills fileResetAdminPasswordMenuItem, which is read below.
        createMenuBar.invoke(launcher.get());
        Field serviceRunning = EnDeCloudLauncher.class.getDeclaredField("serviceRunning");
        serviceRunning.setAccessible(true);
        serviceRunning.set(launcher.get(), true);
        Field itemField = EnDeCloudLauncher.class.getDeclaredField("fileResetAdminPasswordMenuItem");
        itemField.setAccessible(true);
        JMenuItem item = (JMenuItem) itemField.get(launcher.get());

        // Clicked later on the event thread, so this thread is free to answer the dialogs.
        SwingUtilities.invokeLater(item::doClick);
        // Yes confirms the reset; the second dialog reports the failure and is closed with OK.
        ExportImportTest.answer(JOptionPane.YES_OPTION);
        assertEquals("Unable to reset admin password to default value. Please try again later.",
                ExportImportTest.answer(JOptionPane.OK_OPTION));
        // The item can stay off for a while after the failure; waits up to 50 times 100 ms, 5 s in
        // all, for it to be usable again.
        for (int i = 0; i < 50 && !item.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(item.isEnabled());
    }
}
