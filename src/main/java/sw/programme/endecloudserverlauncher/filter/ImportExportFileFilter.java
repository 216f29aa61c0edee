/*
 * Limits a Swing file chooser to folders and to files named with a dot and the export extension.
 * The filter keeps no state, so one eager instance behind a private constructor is shared by every
 * caller.
 */
package sw.programme.endecloudserverlauncher.filter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import sw.programme.endecloudserverlauncher.GeneralDefine;

/**
 * File chooser filter for import/export files: shows folders and files with the export extension.
 */
public class ImportExportFileFilter extends FileFilter {

    private static final ImportExportFileFilter instance = new ImportExportFileFilter();

    public static ImportExportFileFilter getInstance() {
        return instance;
    }

    @Override
    public boolean accept(File file) {
        // Folders pass so the user can browse into them; only the file name is lowercased for the
        // suffix check, and the constant is used as it is.
        return file.isDirectory() || file.getName().toLowerCase().endsWith("." + GeneralDefine.ENDECLOUD_EXPORT_FILE_EXTENSION);
    }

    @Override
    public String getDescription() {
        return GeneralDefine.APPLICATION_NAME + " files (*." + GeneralDefine.ENDECLOUD_EXPORT_FILE_EXTENSION + ")";
    }

    private ImportExportFileFilter() {

    }
}
