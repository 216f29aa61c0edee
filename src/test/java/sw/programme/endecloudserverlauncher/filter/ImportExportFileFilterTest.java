/*
 * Checks that the shared filter passes a real folder and a name with the export extension, and
 * rejects another extension and a bare name.
 */
package sw.programme.endecloudserverlauncher.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportExportFileFilterTest {

    @Test
    void acceptsFoldersAndExportFilesOnly(@TempDir Path dir) {
        ImportExportFileFilter filter = ImportExportFileFilter.getInstance();

        assertTrue(filter.accept(dir.toFile()));
        assertTrue(filter.accept(new File("EnDeCloud.cledc")));
        assertFalse(filter.accept(new File("EnDeCloud.zip")));
        // Without the leading dot the extension alone is not a match.
        assertFalse(filter.accept(new File("cledc")));
    }
}
