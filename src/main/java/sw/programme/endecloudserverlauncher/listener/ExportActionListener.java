/*
 * Exports the launcher's data directory to a single file chosen by the user. Once the main service
 * is confirmed stopped, it zips every non-ignored file under basePath, skipping its tmp folder,
 * into a temporary archive headed by a JSON info entry. It then hands that archive to
 * EnDeCloudLauncherDataManager.encryptFile to produce the target file. The work runs in a
 * SwingWorker while a modal progress dialog holds the event thread, and onProgress maps each
 * stage's 0 to 100 onto half of one bar. The fields are shared by the event thread and the worker;
 * resetVariables clears them at the start of each run and cancels any earlier task and dialog.
 */
package sw.programme.endecloudserverlauncher.listener;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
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
 * 匯出 Action 監聽者
 */
public class ExportActionListener implements ActionListener, ProgressListener {

    /**
     * 匯出 tmp 檔案的檔名前綴
     */
    private final static String EXPORTING_TMP_FILE_PREFIX = "E011-";

    /**
     * 記錄工具
     */
    private final Logger logger = LoggerFactory.getLogger(ExportActionListener.class);

    /**
     * EnDeCloud 啟動器
     */
    private final EnDeCloudLauncher enDeCloudLauncher;

    /**
     * 會用到的各資料夾的上一層目錄
     */
    private final String basePath;

    /**
     * 匯出檔案路徑
     */
    private String exportingFilePath;

    /**
     * tmp 壓縮檔
     */
    private File tmpZipFile;

    /**
     * 匯出檔案的總共 byte 數
     */
    private long totalExportingFilesBytes;

    /**
     * progress 階段總數 (壓縮、加密)
     */
    private final static int TOTAL_PROGRESS_STAGE = 2;
    /**
     * 目前的 progress 階段
     */
    private int currentProgressStage;

    /**
     * 上次 zip 檔案(zipping)匯出的進度
     */
    private int lastZippingProgress;

    /**
     * 到目前為止，匯出檔案的 byte 數
     */
    private long zippingTotalBytes;

    /**
     * 目前實際進度 (0~100)
     */
    private int lastRealProgress;

    /**
     * 封存檔案的總大小 (未壓縮)
     */
    private long archiveFilesSize;

    /**
     * 日誌檔案大小
     */
    private long logFilesSize;

    /**
     * 匯出 SwingWorker 任務
     */
    private SwingWorker<Void, Void> task;

    /**
     * 匯出進度 dialog
     */
    private JDialog progressDialog;

    /**
     * 進度條
     */
    private JProgressBar progressBar;

    /**
     * 進度條上的提示文字
     */
    private JLabel progressHint;

    /**
     * 匯出 Action 監聽者
     * @param enDeCloudLauncher EnDeCloud 啟動器
     * @param endecloudLocalAppDataPath 用來儲存暫存檔的資料夾
     */
    public ExportActionListener(EnDeCloudLauncher enDeCloudLauncher, Path endecloudLocalAppDataPath) {
        this.enDeCloudLauncher = enDeCloudLauncher;
        // Only the string form is kept; the tmp folder path, the relative zip entry names and the
        // ignore check are all built or compared against it as text.
        this.basePath = endecloudLocalAppDataPath.toString();
    }

    /**
     * 觸發 Action 時即會呼叫該方法
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Clears counters from a previous export and cancels any worker still running, so
            // progress and byte totals start from zero.
            resetVariables();

            // Export is refused while the main service reports running; the user must stop it and
            // trigger the action again.
            if (enDeCloudLauncher.isMainServiceRunning()) {
                // 如果 EnDeCloud 服務還在執行，要提醒使用者必須先停止服務，才可進行匯出作業
                JOptionPane.showMessageDialog(
                        enDeCloudLauncher.getFrame(),
                        "EnDeCloud service is running. To export configurations, please stop service first.",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            JFileChooser fileChooser = new JFileChooser();
            // Only the import/export filter is offered, and the default .cledc name is suggested
            // in the chooser's current directory.
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.addChoosableFileFilter(ImportExportFileFilter.getInstance());
            fileChooser.setSelectedFile(new File(GeneralDefine.DEFAULT_IMPORT_EXPORT_FILE_NAME));
            fileChooser.setDialogTitle("Export configurations to file");
            int resultCode = fileChooser.showSaveDialog(enDeCloudLauncher.getFrame());
            // Only APPROVE sets exportingFilePath. On cancel it stays null from resetVariables and
            // the null check below ends the action, while ERROR jumps to the outer catch and its
            // error dialog.
            if (resultCode == JFileChooser.APPROVE_OPTION) {
                exportingFilePath = fileChooser.getSelectedFile().getAbsolutePath();
                logger.info("Preparing to export configurations to file (" + exportingFilePath + ") ...");
            } else if (resultCode == JFileChooser.CANCEL_OPTION) {
                logger.info("Exporting process canceled");
            } else if (resultCode == JFileChooser.ERROR_OPTION) {
                throw new Exception("Some error occurred while choosing file for exporting configurations!");
            }

            if (exportingFilePath == null) {
                return;
            }

            File exportingFile = new File(this.exportingFilePath);

            // Overwriting needs an explicit Yes; No or closing the prompt ends the action without
            // touching the file.
            if (exportingFile.exists()) {
                resultCode = JOptionPane.showConfirmDialog(
                        enDeCloudLauncher.getFrame(),
                        "A file named \"" + exportingFile.getName() + "\" already exists.\n" +
                                "Do you want to replace it?",
                        "Replace existing file",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (resultCode != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // basePath is the root that gets archived, so it must already exist.
            File targetDir = new File(this.basePath);
            if (!targetDir.exists()) {
                throw new Exception("Unable to export configurations. Target directory is not found");
            }

            // The tmp folder sits inside basePath and holds the intermediate zip; isIgnoringDir
            // excludes exactly this folder, so the archive never takes in its own output.
            File tmpDir = new File(this.basePath + File.separator + "tmp");
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdir()) {
                    throw new Exception("Unable to create tmp directory");
                }
            } else if (!tmpDir.isDirectory()) {
                throw new Exception("tmp is not a directory");
            }

            // The worker runs the two stages, zipping then encrypting, off the event thread;
            // done() then reports the outcome on the event thread.
            task = new SwingWorker<Void, Void>() {
                // Captured just before encryption starts and compared with the target's time in
                // done().
                private long previousExportingFileLastModifiedTimeMillis;
                // 0 means no error; either a nonzero encryptFile result or SYSTEM_ERROR's code
                // here makes done() show the error dialog.
                private int errorCode = 0;

                @Override
                protected Void doInBackground() {
                    try {
                        // 刪除過去在 tmp 資料夾產生的暫存檔
                        for (File file : Objects.requireNonNull(tmpDir.listFiles())) {
                            // Only files carrying this prefix are removed, so leftovers from
                            // aborted exports do not pile up; a failed delete is logged and the
                            // export goes on.
                            if (file.getName().startsWith(EXPORTING_TMP_FILE_PREFIX)) {
                                if (!file.delete()) {
                                    logger.error("Unable to delete tmp file " + file.getName());
                                }
                            }
                        }
                        // Must run before the info entry is written. It fills archiveFilesSize and
                        // logFilesSize, which CLEDCInfo records, and the byte total that zipping
                        // progress divides by.
                        calculateExportingFilesBytes(targetDir);
                        // Cancellation is checked between steps as well as inside the loops, so a
                        // cancel during size counting skips zipping entirely.
                        if (isCancelled()) {
                            return null;
                        }
                        // Stage 1 makes onProgress map zipping's 0 to 100 onto 0 to 50 of the bar.
                        currentProgressStage = 1;
                        // Set on the event thread, which builds the dialog after execute(), so the
                        // label exists when this runs there unless a new run has reset it.
                        SwingUtilities.invokeLater(() -> {
                            if (progressHint != null) {
                                progressHint.setText("Being processed...");
                            }
                        });
                        // The name is the prefix, 16 random characters and the current millis, so
                        // the cleanup above matches it and two runs are unlikely to collide.
                        String tmpZipFileName = EXPORTING_TMP_FILE_PREFIX + RandomUtil.getRandomString(16) + "-" + System.currentTimeMillis();
                        tmpZipFile = new File(tmpDir.getAbsolutePath() + File.separator + tmpZipFileName);
                        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpZipFile))) {
                            // 將 Entry (CLEDC 匯出檔詳細資料檔) 加入至 zip 中
                            ZipEntry cledcEntry = new ZipEntry(File.separator + GeneralDefine.CLEDC_INFO_FILE_NAME);
                            zos.putNextEntry(cledcEntry);

                            // Both sizes are stored as decimal strings, e.g. an archiveFilesSize
                            // of 2048 becomes "2048".
                            CLEDCInfo cledcInfo = new CLEDCInfo(String.valueOf(archiveFilesSize), String.valueOf(logFilesSize));
                            String cledcValue = new Gson().toJson(cledcInfo);
                            // getBytes() encodes the JSON text in the platform default charset.
                            try (InputStream in = new ByteArrayInputStream(cledcValue.getBytes())) {
                                byte[] buff = new byte[GeneralDefine.BUFFER_SIZE];
                                int len;
                                while ((len = in.read(buff, 0, GeneralDefine.BUFFER_SIZE)) != -1) {
                                    zos.write(buff, 0, len);
                                }
                            }
                            zos.closeEntry();

                            // Recurses from basePath; each entry name is the file's path relative
                            // to basePath.
                            addDirToZip(zos, targetDir);
                        }

                        // A cancel during zipping leaves a partial archive, which is deleted here
                        // before encryption would start.
                        if (isCancelled()) {
                            deleteTmpZipFile();
                            return null;
                        }

                        // Stage 2 maps encryption progress onto 50 to 100 of the bar.
                        currentProgressStage = 2;
                        previousExportingFileLastModifiedTimeMillis = exportingFile.lastModified();
                        // encryptFile gets both paths plus this listener and the task; 0 is
                        // success, and any other value is stored in errorCode so the catch below
                        // keeps that code instead of SYSTEM_ERROR.
                        int result = EnDeCloudLauncherDataManager.encryptFile(tmpZipFile.getAbsolutePath(), exportingFilePath, ExportActionListener.this, task);
                        if (result != 0) {
                            errorCode = result;
                            throw new Exception("Fail to generate exporting file " +
                                    "(file: " + exportingFile.getAbsolutePath() + ", error: " + result + ")");
                        }

                        // A cancel that arrives during encryption deletes the target file if
                        // present as well as the tmp zip.
                        if (isCancelled()) {
                            if (exportingFile.exists()) {
                                if (!exportingFile.delete()) {
                                    logger.error("Unable to delete exporting file (" + exportingFile.getName() + ")");
                                }
                            }

                            deleteTmpZipFile();
                            return null;
                        }

                        // On success the tmp zip is removed and the bar is forced to 100.
                        deleteTmpZipFile();
                        onProgress(100);
                    } catch (Exception ex) {
                        // Every failure path removes the tmp zip; errorCode keeps a nonzero
                        // encryptFile result and otherwise becomes SYSTEM_ERROR.
                        deleteTmpZipFile();

                        if (errorCode == 0) {
                            errorCode = ErrorCode.SYSTEM_ERROR.getCode();
                        }

                        logger.error(ex.getMessage(), ex);
                    }

                    return null;
                }

                @Override
                protected void done() {
                    // The dialog may already be gone if the user cancelled through
                    // cancelExporting, which disposes it first.
                    if (progressDialog.isShowing()) {
                        progressDialog.dispose();
                    }

                    if (errorCode == 0) {
                        // The early returns on cancel leave errorCode at 0, so cancellation is
                        // checked inside the no-error branch.
                        if (this.isCancelled()) {
                            logger.info("Exporting process canceled");
                            JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                    "The process of exporting has been canceled.",
                                    "Warning",
                                    JOptionPane.WARNING_MESSAGE);
                        } else {
                            try {
                                File exportingFile = new File(exportingFilePath);
                                // Success is checked twice: the target must exist and, below,
                                // carry a new modification time.
                                if (!exportingFile.exists()) {
                                    throw new Exception("Exporting file not found (" + exportingFile.getAbsolutePath() + ")");
                                }

                                BasicFileAttributes exportingFileAttrs = Files.readAttributes(exportingFile.toPath(), BasicFileAttributes.class);
                                long exportingFileLastModifiedTimeMillis = exportingFileAttrs.lastModifiedTime().toMillis();

                                // Guards against a file left by an earlier run. Success needs a
                                // modification time other than the one the file had before
                                // encryption (0 when there was none), both from its own file system.
                                if (exportingFileLastModifiedTimeMillis == previousExportingFileLastModifiedTimeMillis) {
                                    throw new Exception("Exporting file is not generated at this time (" + exportingFile.getAbsolutePath() + ")");
                                }

                                logger.info("Configurations exported successfully");
                                JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                        "Configurations has been exported successfully.");
                            } catch (Exception ex) {
                                logger.error(ex.getMessage());
                                JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                    "Some error occurred. Please try again later.",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } else {
                        // Every nonzero errorCode shows the same generic message; the details are
                        // only in the log.
                        JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(),
                                "Some error occurred. Please try again later.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            // Started before the dialog exists, because setVisible(true) on this modal dialog
            // blocks until it is disposed. That is why the background code sets progressHint and
            // progressBar on the event thread.
            task.execute();

            // When actionPerformed runs on the event thread, done() cannot run until
            // setVisible(true) below starts the modal event loop, so progressDialog is assigned
            // before done() reads it.
            progressDialog = new JDialog(enDeCloudLauncher.getFrame(), "Export configurations", true);
            progressDialog.setLayout(new BoxLayout(progressDialog.getContentPane(), BoxLayout.Y_AXIS));
            Dimension progressHintDimension = new Dimension(250, 40);
            progressHint = new JLabel("Preparing...", JLabel.LEFT);
            progressHint.setMinimumSize(progressHintDimension);
            progressHint.setPreferredSize(progressHintDimension);
            progressHint.setMaximumSize(progressHintDimension);
            FontUtil.setFont(progressHint, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);
            progressHint.setAlignmentX(Component.CENTER_ALIGNMENT);
            progressDialog.add(progressHint);
            this.progressBar = new JProgressBar(0, 100);
            progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
            progressBar.setMaximumSize(new Dimension(250, 30));
            progressBar.setStringPainted(true);
            progressDialog.add(progressBar);
            progressDialog.add(Box.createRigidArea(new Dimension(0, 15)));
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            cancelButton.addActionListener(actionEvent -> cancelExporting());
            progressDialog.add(cancelButton);
            progressDialog.setSize(300, 165);
            progressDialog.setResizable(false);
            progressDialog.setLocationRelativeTo(enDeCloudLauncher.getFrame());
            // Closing the window goes through the same confirmation as the Cancel button instead
            // of simply hiding the dialog.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            progressDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    cancelExporting();
                }
            });
            // Blocks here until the dialog is disposed by done() or by cancelExporting().
            progressDialog.setVisible(true);
        } catch (Exception ex) {
            // Setup failures end here, such as a chooser error or a missing base or tmp directory;
            // failures inside the worker are reported by done() instead.
            logger.error(ex.getMessage(), ex);
            JOptionPane.showMessageDialog(enDeCloudLauncher.getFrame(), "Something went wrong. Please try again later.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * 進度回報
     * @param progress 進度
     */
    @Override
    public void onProgress(int progress) {
        // Reports after cancellation are ignored, so the bar stops once the user has cancelled.
        if (task.isCancelled()) {
            return;
        }

        // Each stage owns half of the bar: 60 in stage 1 gives 60/2 + 0 = 30, and 60 in stage 2
        // gives 30 + 50 = 80; integer division drops odd halves, so 99 in stage 2 gives 49 + 50 =
        // 99.
        int realProgress = progress / TOTAL_PROGRESS_STAGE + (currentProgressStage - 1) * (100 / TOTAL_PROGRESS_STAGE);
        // Pins the final report of stage 2 to exactly 100.
        if (progress == 100 && currentProgressStage == TOTAL_PROGRESS_STAGE) {
            realProgress = 100;
        }
        // Only forward moves are published, so the bar never steps back when stage 2 begins with
        // small values; shownProgress is a fixed copy for the event-thread lambda.
        if (realProgress > lastRealProgress) {
            lastRealProgress = realProgress;
            int shownProgress = lastRealProgress;
            SwingUtilities.invokeLater(() -> {
                if (progressBar != null) {
                    progressBar.setValue(shownProgress);
                }
            });
        }
    }

    /**
     * Called at the start of each action; nulling progressBar and progressHint makes pending
     * invokeLater updates from an older task skip them instead of touching widgets of a disposed
     * dialog.
     */
    private void resetVariables() {
        exportingFilePath = null;
        tmpZipFile = null;
        totalExportingFilesBytes = 0;
        currentProgressStage = 0;
        lastZippingProgress = 0;
        zippingTotalBytes = 0;
        lastRealProgress = 0;
        archiveFilesSize = 0;
        logFilesSize = 0;

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if (progressDialog != null) {
            progressDialog.dispose();
            progressDialog = null;
        }
        progressBar = null;
        progressHint = null;
    }

    /**
     * Walks the tree before zipping to fill archiveFilesSize, logFilesSize and
     * totalExportingFilesBytes, with the same skip rules as addDirToZip so the totals match what
     * gets archived. For example, with basePath /data/app the directory /data/app/logs/a gives the
     * path /logs/a, so its files add to logFilesSize.
     */
    private void calculateExportingFilesBytes(File targetDir) {
        if (isIgnoringDir(targetDir)) {
            return;
        }

        // Path relative to basePath, compared with the separator-led form "<separator>logs" below.
        String path = targetDir.getPath().replace(basePath, "");
        for (File file : Objects.requireNonNull(targetDir.listFiles())) {
            if (file.isDirectory()) {
                calculateExportingFilesBytes(file);
            } else if (!GeneralDefine.isIgnoringFile(file)) {
                // A cancel returns from this directory only; the enclosing calls stop at their
                // next file check.
                if (task.isCancelled()) {
                    return;
                }

                // Both totals get the same bytes: this one goes into the info entry, and
                // totalExportingFilesBytes is the divisor for zipping progress.
                archiveFilesSize += file.length();
                // Files anywhere under a directory whose relative path starts with "<separator>logs" also
                // count as log data.
                if (path.startsWith(File.separator + "logs")) {
                    logFilesSize += file.length();
                }
                totalExportingFilesBytes += file.length();
            }
        }
    }

    /**
     * Writes each kept file under targetDir as an entry named by its relative path, e.g.
     * /data/app/conf/a.json becomes /conf/a.json, and reports zipping progress after every buffer.
     */
    private void addDirToZip(ZipOutputStream zos, File targetDir) throws IOException {
        byte[] buf = new byte[GeneralDefine.BUFFER_SIZE];

        if (isIgnoringDir(targetDir)) {
            return;
        }

        String path = targetDir.getPath().replace(basePath, "");
        for (File file : Objects.requireNonNull(targetDir.listFiles())) {
            if (file.isDirectory()) {
                addDirToZip(zos, file);
            } else if (!GeneralDefine.isIgnoringFile(file)) {
                ZipEntry zipEntry = new ZipEntry(path + File.separator + file.getName());
                zos.putNextEntry(zipEntry);

                try (FileInputStream fis = new FileInputStream(file)) {
                    int len;
                    while ((len = fis.read(buf, 0, GeneralDefine.BUFFER_SIZE)) != -1) {
                        // On cancel the loop stops mid-file, but the entry is still closed below;
                        // the worker then discards the whole tmp zip.
                        if (task.isCancelled()) {
                            break;
                        }

                        zos.write(buf, 0, len);

                        zippingTotalBytes += len;
                        // Share of all counted bytes written so far, rounded: 1024 of 4096 gives
                        // 25. Only a higher whole percent is forwarded, so onProgress gets at most
                        // about 100 calls in this stage.
                        long currentProgress = Math.round(((double) zippingTotalBytes / totalExportingFilesBytes) * 100);
                        if (currentProgress > lastZippingProgress) {
                            lastZippingProgress = (int)currentProgress;
                            this.onProgress(lastZippingProgress);
                        }
                    }
                }

                zos.closeEntry();
                zos.flush();
            }
        }
    }

    /**
     * Compares the absolute path with basePath plus "/tmp" as text, so only that exact folder is
     * skipped.
     */
    private boolean isIgnoringDir(File targetDir) {
        return targetDir.getAbsolutePath().equals(this.basePath + File.separator + "tmp");
    }

    /**
     * Does nothing when no tmp zip was created yet or it is already gone; a failed delete is only
     * logged.
     */
    private void deleteTmpZipFile() {
        if (tmpZipFile != null && tmpZipFile.exists()) {
            if (!tmpZipFile.delete()) {
                logger.error("Unable to delete tmp file (" + tmpZipFile.getName() + ")");
            }
        }
    }

    /**
     * On Yes the dialog is closed and the worker is cancelled with interruption; doInBackground
     * stops at its isCancelled checks and done() then reports the cancel. On No the export
     * continues.
     */
    private void cancelExporting() {
        int result = JOptionPane.showConfirmDialog(enDeCloudLauncher.getFrame(),
                "Do you want to cancel the process of exporting?",
                "Cancel exporting",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            if (progressDialog != null) {
                progressDialog.dispose();
            }
            task.cancel(true);
        }
    }
}
