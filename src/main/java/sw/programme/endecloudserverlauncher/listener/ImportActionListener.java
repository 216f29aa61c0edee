/*
 * Imports launcher configurations from a chosen file and replaces the files under the local
 * app-data directory. On the event thread, actionPerformed refuses while the service runs, asks
 * for confirmation and a file, makes sure a tmp directory exists, then starts a SwingWorker and
 * blocks in a modal progress dialog. The worker decrypts the file into a tmp zip and reads the
 * expected byte total from its info entry. It then extracts the zip into a tmp directory, empties
 * the existing data, copies the extracted tree over it and deletes the tmp files. onProgress folds
 * each stage's 0–100 progress into one bar, and the fields hold per-run state shared by the event
 * thread and the worker.
 */
package sw.programme.endecloudserverlauncher.listener;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.EnDeCloudLauncher;
import sw.programme.endecloudserverlauncher.ErrorCode;
import sw.programme.endecloudserverlauncher.GeneralDefine;
import sw.programme.endecloudserverlauncher.filter.ImportExportFileFilter;
import sw.programme.endecloudserverlauncher.manager.EnDeCloudLauncherDataManager;
import sw.programme.endecloudserverlauncher.model.CLEDCInfo;
import sw.programme.endecloudserverlauncher.util.FontUtil;
import sw.programme.endecloudserverlauncher.util.RandomUtil;

/**
 * One instance is reused for every import, so its fields carry one run at a time and are wiped by
 * resetVariables. It passes itself as the ProgressListener of the decrypting step.
 */
public class ImportActionListener implements ActionListener, ProgressListener {

    /**
     * Every tmp file and directory an import creates starts with this prefix, so leftovers from
     * earlier runs are found and deleted when the next import starts.
     */
    private static final String IMPORTING_TMP_FILE_PREFIX = "I011-";
    /**
     * Appended to the tmp zip path to name the extraction directory, which therefore also carries
     * the prefix and is cleaned up with it.
     */
    private static final String EXTRACTING_ZIP_TMP_DIR_SUFFIX = "D";
    /**
     * Each stage gets a third of the bar, 100 / 3 = 33 points with integer division.
     */
    private static final int TOTAL_PROGRESS_STAGE = 3;
    private final Logger logger = LoggerFactory.getLogger(ImportActionListener.class);
    private final EnDeCloudLauncher enDeCloudLauncher;
    /**
     * Root of the data being replaced. The tmp directory also lives under it, which is why tmp is
     * skipped when the old files are deleted.
     */
    private final String basePath;
    private File importingFile;
    private File tmpZipFile;
    private File extractingDir;
    /**
     * 1 is decrypt, 2 is extract and 3 is copy. The worker sets it before each stage and
     * onProgress reads it.
     */
    private int currentProgressStage;
    /**
     * Highest overall percentage already pushed to the bar, so the bar only moves forward.
     */
    private int lastRealProgress;
    /**
     * Byte count that extraction and copy progress are measured against, taken from the info entry
     * in the zip.
     */
    private long totalToBeImportedFileBytes;
    /**
     * Running copy total kept in a field because copyAllFiles recurses; extraction keeps its total
     * in a local instead.
     */
    private long copyingTotalBytes;
    private int lastCopyingProgress;
    /**
     * Worker of the current run; onProgress and both byte loops poll its cancel flag.
     */
    private SwingWorker<Void, Void> task;
    /**
     * The dialog, bar and hint are built per run on the event thread and set to null again by
     * resetVariables.
     */
    private JDialog progressDialog;
    private JProgressBar progressBar;
    private JLabel progressHint;

    public ImportActionListener(EnDeCloudLauncher enDeCloudLauncher, Path endecloudLocalAppDataPath) {
        this.enDeCloudLauncher = enDeCloudLauncher;
        this.basePath = endecloudLocalAppDataPath.toString();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Cancels and disposes anything left from an earlier run before any field is reused.
            resetVariables();
            if(enDeCloudLauncher.isMainServiceRunning()) {
                JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(), "EnDeCloud service is running. To import configurations, please stop service first.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            int resultCode = JOptionPane.showConfirmDialog(enDeCloudLauncher.getFrame(), "The importing process will overwrite related files and configurations of EnDeCloud server." +
                    "\nDo you want to continue?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // The Yes/No result is compared with APPROVE_OPTION, whose value 0 equals YES_OPTION,
            // so only Yes continues. No, or closing the prompt, returns.
            if(resultCode != JFileChooser.APPROVE_OPTION) {
                return;
            }
            JFileChooser fileChooser = new JFileChooser();
            // Only files the import/export filter accepts can be picked.
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.addChoosableFileFilter(ImportExportFileFilter.getInstance());
            fileChooser.setDialogTitle("Choose file to import configurations");
            resultCode = fileChooser.showOpenDialog(enDeCloudLauncher.getFrame());
            if(resultCode == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                if(!selectedFile.exists()) {
                    JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(), "The selected file cannot be found. Please try again.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                this.importingFile = selectedFile;
                logger.info("Preparing to import configurations from file (" + this.importingFile.getAbsolutePath() + ") ...");
            } else if(resultCode == JFileChooser.CANCEL_OPTION) {
                logger.info("Importing process canceled");
            } else if(resultCode == JFileChooser.ERROR_OPTION) {
                throw new Exception("Some error occurred while choosing file for importing configurations!");
            }
            // Still null when the chooser was canceled, so nothing more happens.
            if(this.importingFile == null) {
                return;
            }
            File targetDir = new File(basePath);
            if(!targetDir.exists()) {
                throw new Exception("Unable to import configurations. Target directory is not found");
            }
            // Tmp files live under basePath/tmp; a plain file with that name stops the import.
            File tmpDir = new File(basePath + File.separator + "tmp");
            if(!tmpDir.exists()) {
                if(!tmpDir.mkdir()) {
                    throw new Exception("Unable to create tmp directory");
                }
            } else if(!tmpDir.isDirectory()) {
                throw new Exception("tmp is not a directory");
            }
            this.task = new SwingWorker<Void, Void>() {
                // Zero means success. It is set to the decrypt result or to SYSTEM_ERROR on any
                // exception, and done() reads it to choose the message.
                private int errorCode = 0;
                @Override
                protected Void doInBackground() {
                    try {
                        // remove some unused tmp-files if existed
                        for(File file : Objects.requireNonNull(tmpDir.listFiles())) {
                            if(file.getName().startsWith(IMPORTING_TMP_FILE_PREFIX)) {
                                if(file.isDirectory()) {
                                    deleteDirRecursively(file);
                                } else if(!file.delete()) {
                                    logger.error("Unable to delete tmp file " + file.getName());
                                }
                            }
                        }
                        // decrypting process stage 1-of-3
                        currentProgressStage = 1;
                        // Set on the event thread, which builds the dialog after execute(), so the
                        // label exists when this runs there unless a new run has reset it.
                        SwingUtilities.invokeLater(() -> {
                            if(progressHint != null) {
                                progressHint.setText("Being processed...");
                            }
                        });
                        // The random part and the millisecond timestamp keep names from clashing
                        // between runs.
                        String tmpZipFileName = IMPORTING_TMP_FILE_PREFIX + RandomUtil.getRandomString(16) + "-" + System.currentTimeMillis();
                        tmpZipFile = new File(tmpDir.getAbsolutePath() + File.separator + tmpZipFileName);
                        // A nonzero result is kept as errorCode so done() shows the error; stage 1
                        // progress arrives through this listener.
                        int result = EnDeCloudLauncherDataManager.decryptFile(importingFile.getAbsolutePath(), tmpZipFile.getAbsolutePath(), ImportActionListener.this, task);
                        if(result != 0) {
                            this.errorCode = result;
                            throw new Exception("Fail to process importing file (file: "
                                    + importingFile.getAbsolutePath() + ", error: " + result + ")");
                        }
                        // Each stage ends with a cancel check that removes the tmp files and
                        // returns before any later stage runs.
                        if(isCancelled()) {
                            deleteTmpFiles();
                            return null;
                        }
                        // Example: archive size 1,000,000 and log size 200,000 give 800,000 bytes.
                        // A value of -1 means the info entry is missing or incomplete.
                        totalToBeImportedFileBytes = getTotalToBeImportedFileBytes();
                        if(totalToBeImportedFileBytes < 0) {
                            throw new Exception("Unable to get the size of imported files");
                        }
                        // extracting process stage 2-of-3
                        currentProgressStage = 2;
                        // Named after the tmp zip plus the suffix, so a zip I011-x gives the
                        // directory I011-xD beside it.
                        extractingDir = new File(tmpZipFile.getAbsolutePath() + EXTRACTING_ZIP_TMP_DIR_SUFFIX);
                        if(!extractingDir.exists()) {
                            if(!extractingDir.mkdir()) {
                                throw new Exception("Unable to create dir (" + extractingDir + ")");
                            }
                        }
                        extractFile();
                        if(isCancelled()) {
                            deleteTmpFiles();
                            return null;
                        }
                        // Old files are removed only once decrypting and extracting have succeeded
                        // without a cancel. A cancel or failure after this point leaves the data
                        // partly replaced, which the cancel prompt warns about.
                        deleteExistingSystemFile(targetDir);
                        // copying process stage 3-of-3
                        currentProgressStage = 3;
                        copyAllFiles(extractingDir);
                        if(isCancelled()) {
                            deleteTmpFiles();
                            return null;
                        }
                        // On success the tmp files go, and onProgress(100) in stage 3 forces the
                        // bar to 100.
                        deleteTmpFiles();
                        onProgress(100);
                    } catch(Exception e) {
                        // Cleanup runs on every failure; an error code already set by the decrypt
                        // step is kept.
                        deleteTmpFiles();
                        if(this.errorCode == 0) {
                            this.errorCode = ErrorCode.SYSTEM_ERROR.getCode();
                        }
                        logger.error(e.getMessage(), e);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // Runs on the event thread after the worker finishes or once it is canceled.
                    // By then cancelImporting may already have disposed the dialog.
                    if(progressDialog.isShowing()) {
                        progressDialog.dispose();
                    }
                    // A cancel with no error shows a warning; any error code, canceled or not,
                    // shows the generic error.
                    if(this.errorCode == 0) {
                        if(isCancelled()) {
                            logger.info("Importing process canceled");
                            JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                    "The process of importing has been canceled.", "Warning", JOptionPane.WARNING_MESSAGE);
                        } else {
                            try {
                                logger.info("Configurations imported successfully");
                                JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(), "Configurations has been imported successfully.");
                            } catch(Exception e) {
                                logger.error(e.getMessage());
                                JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                        "Some error occurred. Please try again later.", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                "Some error occurred. Please try again later.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            // The worker starts before the dialog exists. Its done() and invokeLater calls queue
            // on this event thread, which stays busy in this method until the modal setVisible
            // below starts pumping events, so they see the built dialog.
            task.execute();
            // Modal, so setVisible(true) blocks this handler until done() or cancelImporting
            // disposes the dialog.
            this.progressDialog = new JDialog(enDeCloudLauncher.getFrame(), "Import configurations", true);
            this.progressDialog.setLayout(new BoxLayout(this.progressDialog.getContentPane(), BoxLayout.Y_AXIS));
            // Equal minimum, preferred and maximum sizes keep the box layout from resizing the
            // label when its text changes.
            var progressHintDimension = new Dimension(250, 40);
            this.progressHint = new JLabel("Preparing...", SwingConstants.LEFT);
            this.progressHint.setMinimumSize(progressHintDimension);
            this.progressHint.setPreferredSize(progressHintDimension);
            this.progressHint.setMaximumSize(progressHintDimension);
            FontUtil.setFont(this.progressHint, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);
            this.progressHint.setAlignmentX(Component.CENTER_ALIGNMENT);
            this.progressDialog.add(this.progressHint);
            this.progressBar = new JProgressBar(0, 100);
            this.progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
            this.progressBar.setMaximumSize(new Dimension(250, 30));
            this.progressBar.setStringPainted(true);
            this.progressDialog.add(this.progressBar);
            this.progressDialog.add(Box.createRigidArea(new Dimension(0, 15)));
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            cancelButton.addActionListener(actionEvent -> cancelImporting());
            this.progressDialog.add(cancelButton);
            this.progressDialog.setSize(300, 165);
            this.progressDialog.setResizable(false);
            this.progressDialog.setLocationRelativeTo(enDeCloudLauncher.getFrame());
            // The window's close button goes through the same confirmation as Cancel instead of
            // closing the dialog.
            this.progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.progressDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    cancelImporting();
                }
            });
            this.progressDialog.setVisible(true);
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(), "Something went wrong. Please try again later.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Updates that arrive after a cancel are dropped.
        if(task.isCancelled()) {
            return;
        }
        // Maps a stage-local 0–100 value into that stage's third, using integer division: stage 2
        // at 50 gives 50/3 + 1*33 = 16 + 33 = 49.
        int realProgress = (progress / TOTAL_PROGRESS_STAGE) + ((currentProgressStage - 1) * (100 / TOTAL_PROGRESS_STAGE));
        // Stage 3 at 100 gives 33 + 66 = 99, so the final step is forced to 100.
        if(progress == 100 && currentProgressStage == TOTAL_PROGRESS_STAGE) {
            realProgress = 100;
        }
        // Only increases are posted. They go through invokeLater because the worker thread calls
        // this method, and the lambda captures the local copy.
        if(realProgress > lastRealProgress) {
            lastRealProgress = realProgress;
            int shownProgress = lastRealProgress;
            SwingUtilities.invokeLater(() -> {
                // Null after a newer run has reset the fields.
                if(progressBar != null) {
                    progressBar.setValue(shownProgress);
                }
            });
        }
    }

    /**
     * Clears per-run state. A previous task is canceled with interruption and its dialog disposed,
     * since one listener serves every click.
     */
    private void resetVariables() {
        this.importingFile = null;
        this.tmpZipFile = null;
        this.extractingDir = null;
        this.currentProgressStage = 0;
        this.lastRealProgress = 0;
        this.totalToBeImportedFileBytes = 0;
        this.copyingTotalBytes = 0;
        this.lastCopyingProgress = 0;
        if(this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
        if(this.progressDialog != null) {
            this.progressDialog.dispose();
            this.progressDialog = null;
        }
        this.progressBar = null;
        this.progressHint = null;
    }

    /**
     * Removes this run's tmp zip and extraction directory. Either may be null if the run failed
     * early, and delete failures are only logged.
     */
    private void deleteTmpFiles() {
        if(this.tmpZipFile != null && this.tmpZipFile.exists()) {
            if(!this.tmpZipFile.delete()) {
                logger.error("Unable to delete tmp file (" + this.tmpZipFile.getName() + ")");
            }
        }
        if(this.extractingDir != null && this.extractingDir.exists()) {
            deleteDirRecursively(this.extractingDir);
        }
    }

    /**
     * Works depth-first, so each directory is empty when it is deleted. listFiles returns null for
     * a non-directory or an I/O error, which makes requireNonNull throw; failures to delete a
     * single file are only logged.
     */
    private void deleteDirRecursively(File targetDir) {
        for(File file : Objects.requireNonNull(targetDir.listFiles())) {
            if(file.isDirectory()) {
                deleteDirRecursively(file);
            } else if(!file.delete()) {
                logger.error("Unable to delete file (" + file.getAbsolutePath() + ")");
            }
        }
        if(targetDir.isDirectory()) {
            if(!targetDir.delete()) {
                logger.error("Unable to delete dir (" + targetDir.getAbsolutePath() + ")");
            }
        }
    }

    private long getTotalToBeImportedFileBytes() throws IOException {
        long totalArchiveFileBytes = -1;
        long totalLogFileBytes = -1;
        // Only the info entry is read. Without one, both totals stay -1 and the method returns -1.
        try(ZipInputStream zis = new ZipInputStream(new FileInputStream(tmpZipFile))) {
            ZipEntry entry;
            while((entry = zis.getNextEntry()) != null) {
                if(entry.getName().endsWith(GeneralDefine.CLEDC_INFO_FILE_NAME)) {
                    StringBuilder contentBuilder = new StringBuilder();
                    // Closing this reader also closes the zip stream, which is fine because the
                    // loop stops right after.
                    try(BufferedReader reader = new BufferedReader(new InputStreamReader(zis))) {
                        String line;
                        while((line = reader.readLine()) != null) {
                            contentBuilder.append(line);
                        }
                    }
                    CLEDCInfo cledcInfo = new Gson().fromJson(contentBuilder.toString(), CLEDCInfo.class);
                    // Both sizes are stored as strings. A non-numeric value throws
                    // NumberFormatException, which the worker catches as a failure.
                    totalArchiveFileBytes = Long.parseLong(cledcInfo.getArchiveSize());
                    totalLogFileBytes = Long.parseLong(cledcInfo.getLogSize());
                    break;
                }
            }
        }
        if(totalArchiveFileBytes < 0 || totalLogFileBytes < 0) {
            return -1;
        }
        // extractFile skips log entries, so their size is left out of the total.
        return totalArchiveFileBytes - totalLogFileBytes;
    }

    /**
     * Writes every zip entry except the info file and anything under a logs path into
     * extractingDir, reporting stage 2 progress against totalToBeImportedFileBytes.
     */
    private void extractFile() throws Exception {
        try(ZipInputStream zis = new ZipInputStream(new FileInputStream(tmpZipFile))) {
            ZipEntry entry;
            long extractingTotalBytes = 0;
            int lastExtractingProgress = 0;
            while((entry = zis.getNextEntry()) != null) {
                // Names are normalized to '/' and split: config/app/a.json gives fileName a.json
                // and dirPath config/app/, which is trimmed below to config/app.
                String entryName = entry.getName().replace(File.separator, "/");
                String[] pathInfo = entryName.split("/");
                String fileName = pathInfo[pathInfo.length - 1];
                String dirPath = entryName.substring(0, entryName.length() - fileName.length());
                // An entry at the zip root leaves just "/", or nothing without a leading slash,
                // which means no directory.
                if(dirPath.equals("/") || dirPath.isEmpty()) {
                    dirPath = "";
                } else {
                    if(dirPath.charAt(0) == '/') {
                        dirPath = dirPath.substring(1);
                    }
                    if(dirPath.charAt(dirPath.length() - 1) == '/') {
                        dirPath = dirPath.substring(0, dirPath.length() - 1);
                    }
                }
                // Any dirPath beginning with logs, such as logs or logs/old, is skipped along with
                // the info file.
                if(fileName.equals(GeneralDefine.CLEDC_INFO_FILE_NAME) || dirPath.startsWith("logs")) {
                    // the info file and log entries are not extracted
                    continue;
                }
                StringBuilder dirPathBuilder = new StringBuilder();
                if(!dirPath.isEmpty()) {
                    // handle dir path in zip
                    String[] dirNameInfo = dirPath.split("/");
                    for(var dirName : dirNameInfo) {
                        if(dirPathBuilder.length() > 0) {
                            dirPathBuilder.append(File.separator);
                        }
                        dirPathBuilder.append(dirName);
                        File dir = new File(this.extractingDir.getAbsolutePath() + File.separator + dirPathBuilder);
                        // Each level is checked with canonical paths before it is created, so an
                        // entry name using .. cannot make directories outside extractingDir.
                        if(!isInsideDir(this.extractingDir, dir)) {
                            throw new Exception("Invalid entry path in importing file (" + entry.getName() + ")");
                        }
                        if(!dir.exists()) {
                            if(!dir.mkdir()) {
                                throw new Exception("Unable to create dir (" + dir.getAbsolutePath() + ")");
                            }
                        } else if(!dir.isDirectory()) {
                            throw new Exception("File path is not a directory (" + dir.getAbsolutePath() + ")");
                        }
                    }
                }
                File entryExtractingFile;
                if(dirPathBuilder.length() > 0) {
                    entryExtractingFile = new File(this.extractingDir.getAbsolutePath() + File.separator
                            + dirPathBuilder + File.separator + fileName);
                } else {
                    entryExtractingFile = new File(this.extractingDir.getAbsolutePath() + File.separator + fileName);
                }
                // The final file path gets the same check before anything is written.
                if(!isInsideDir(this.extractingDir, entryExtractingFile)) {
                    throw new Exception("Invalid entry path in importing file (" + entry.getName() + ")");
                }
                try(FileOutputStream fos = new FileOutputStream(entryExtractingFile)) {
                    byte[] buff = new byte[GeneralDefine.BUFFER_SIZE];
                    int len;
                    // After a cancel the loop stops writing. Later entries are still opened but
                    // get no data, and the worker deletes them afterwards.
                    while((len = zis.read(buff, 0, buff.length)) != -1 && !task.isCancelled()) {
                        fos.write(buff, 0, len);
                        extractingTotalBytes += len;
                        // Example: 400,000 of 800,000 bytes gives 50, reported as stage 2 progress
                        // and shown as 49 overall.
                        long currentProgress = Math.round(((double) extractingTotalBytes / totalToBeImportedFileBytes) * 100);
                        if(currentProgress > lastExtractingProgress) {
                            lastExtractingProgress = (int) currentProgress;
                            onProgress(lastExtractingProgress);
                        }
                    }
                    fos.flush();
                }
            }
        }
    }

    /**
     * Canonical paths resolve .. and links. The separator in the prefix test stops a sibling such
     * as I011-xDx from passing as inside I011-xD.
     */
    private boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePathName = baseDir.getCanonicalPath();
        String filePathName = file.getCanonicalPath();
        return filePathName.equals(basePathName) || filePathName.startsWith(basePathName + File.separator);
    }

    /**
     * Only files directly in targetDir are checked with isIgnoringFile; files inside emptied
     * directories are deleted regardless. A failure at the first level below a directory throws,
     * while failures deeper down are only logged.
     */
    private void deleteExistingSystemFile(File targetDir) throws Exception {
        // empty every directory except logs and tmp; delete top-level files unless they are ignored
        for(var file : Objects.requireNonNull(targetDir.listFiles())) {
            if(file.isDirectory()) {
                String dirName = file.getName();
                if(dirName.equals("logs") || dirName.equals("tmp")) {
                    continue;
                }
                for(var subFile : Objects.requireNonNull(file.listFiles())) {
                    if(subFile.isDirectory()) {
                        deleteDirRecursively(subFile);
                    } else if(!subFile.delete()) {
                        throw new Exception("Unable to delete file (" + subFile.getAbsolutePath() + ")");
                    }
                }
            } else {
                if(GeneralDefine.isIgnoringFile(file)) {
                    continue;
                }
                if(!file.delete()) {
                    throw new Exception("Unable to delete file (" + file.getAbsolutePath() + ")");
                }
            }
        }
    }

    /**
     * Mirrors the extracted tree into basePath from the top down, so each destination parent
     * exists before mkdir. Existing destination files are overwritten.
     */
    private void copyAllFiles(File sourceDir) throws Exception {
        for(var file : Objects.requireNonNull(sourceDir.listFiles())) {
            if(file.isDirectory()) {
                // The relative path comes from removing the extractingDir prefix:
                // .../I011-xD/config becomes /config, then config, then basePath/config.
                String dirPath = file.getAbsolutePath()
                        .replace(this.extractingDir.getAbsolutePath(), "")
                        .replace(File.separator, "/");
                if(dirPath.charAt(0) == '/') {
                    dirPath = dirPath.substring(1);
                }
                dirPath = dirPath.replace("/", File.separator);
                File destinationDir = new File(basePath + File.separator + dirPath);
                if(!destinationDir.exists()) {
                    if(!destinationDir.mkdir()) {
                        throw new Exception("Unable to create dir (" + destinationDir.getAbsolutePath() + ")");
                    }
                }
                copyAllFiles(file);
            } else {
                String filePath = file.getAbsolutePath()
                        .replace(this.extractingDir.getAbsolutePath(), "")
                        .replace(File.separator, "/");
                if(filePath.charAt(0) == '/') {
                    filePath = filePath.substring(1);
                }
                filePath = filePath.replace("/", File.separator);
                File destinationFile = new File(basePath + File.separator + filePath);
                // Stage 3 progress uses the same total as extraction, and copyingTotalBytes keeps
                // growing across recursive calls.
                try(FileInputStream fis = new FileInputStream(file); FileOutputStream fos = new FileOutputStream(destinationFile)) {
                    byte[] buff = new byte[GeneralDefine.BUFFER_SIZE];
                    int len;
                    while((len = fis.read(buff, 0, buff.length)) != -1 && !task.isCancelled()) {
                        fos.write(buff, 0, len);
                        copyingTotalBytes += len;
                        // Example: 200,000 of 800,000 bytes copied gives 25, shown as 25/3 + 66 =
                        // 74 overall.
                        long currentProgress = Math.round(((double) copyingTotalBytes / totalToBeImportedFileBytes) * 100);
                        if(currentProgress > lastCopyingProgress) {
                            lastCopyingProgress = (int) currentProgress;
                            onProgress(lastCopyingProgress);
                        }
                    }
                    fos.flush();
                }
            }
        }
    }

    /**
     * Reached from the Cancel button and from the window's close button. No leaves the import
     * running. Yes closes the dialog and cancels the worker with interruption, after which done()
     * shows the canceled message unless an error was recorded.
     */
    private void cancelImporting() {
        int result = JOptionPane.showConfirmDialog(enDeCloudLauncher.getFrame(), "Canceling the importing process may cause data corruption." +
                "\nAre you sure you want to cancel the process of importing?", "Cancel importing", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if(result == JOptionPane.YES_OPTION) {
            if(progressDialog != null) {
                progressDialog.dispose();
            }
            task.cancel(true);
        }
    }
}
