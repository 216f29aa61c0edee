/*
 * Holds the launcher's shared constants (lock, PID, settings and command file names, the file
 * service port, status strings, export file naming and the read buffer size) and decides which
 * files are skipped by their extension. isIgnoringFile is applied while the data directory is
 * walked for export, so files with the listed suffixes never reach the size totals or the archive.
 */
package sw.programme.endecloudserverlauncher;

import java.io.File;

/**
 * 通用的參數定義
 */
public final class GeneralDefine {

    /**
     * 應用程式名稱
     */
    public final static String APPLICATION_NAME = "EnDeCloud";

    /**
     * EnDeCloud 服務鎖定檔名
     */
    public final static String MAIN_SERVICE_LOCK_FILE_NAME = "edc.lock";

    /**
     * EnDeCloud 服務 PID 紀錄檔名
     */
    public final static String MAIN_SERVICE_PID_FILE_NAME = "edc.pid";

    /**
     * 檔案服務鎖定檔名
     */
    public final static String FILE_SERVICE_LOCK_FILE_NAME = "edcf.lock";

    /**
     * 檔案服務 PID 紀錄檔名
     */
    public final static String FILE_SERVICE_PID_FILE_NAME = "edcf.pid";

    /**
     * 設定檔檔名
     */
    public final static String LAUNCHER_SETTING_FILE_NAME = "edcls.json";

    /**
     * EnDeCloud 啟動器鎖定檔名
     */
    public final static String LAUNCHER_LOCK_FILE_NAME = "edcl.lock";

    /**
     * 用來開啟正在執行中的 EnDeCloud 啟動器的指令檔名
     */
    public final static String OPEN_RUNNING_LAUNCHER_FILE_NAME = "edcl.ocmd";

    /**
     * 檔案服務預設監聽/連接埠號
     */
    public final static int FILE_SERVER_PORT = 45327;

    /**
     * 本機指令批次 ID 長度
     */
    public final static int LOCAL_COMMAND_BATCH_ID_LENGTH = 16;

    /**
     * 未知
     */
    public final static String UNKNOWN = "Unknown";

    /**
     * 服務執行中
     */
    public final static String SERVICE_IS_RUNNING = "Service is running";

    /**
     * EnDeCloud 服務執行中
     */
    public final static String ENDECLOUD_SERVICE_IS_RUNNING = "EnDeCloud service is running";

    /**
     * 服務未執行
     */
    public final static String SERVICE_IS_NOT_RUNNING = "Service is not running";

    /**
     * EnDeCloud 服務未執行
     */
    public final static String ENDECLOUD_SERVICE_IS_NOT_RUNNING = "EnDeCloud service is not running";

    /**
     * EnDeCloud 匯入匯出檔副檔名
     */
    public final static String ENDECLOUD_EXPORT_FILE_EXTENSION = "cledc";

    /**
     * 匯入匯出檔預設檔案名稱
     */
    public final static String DEFAULT_IMPORT_EXPORT_FILE_NAME = "EnDeCloud." + ENDECLOUD_EXPORT_FILE_EXTENSION;

    /**
     * CLEDC 匯出檔詳細資料檔名
     */
    public final static String CLEDC_INFO_FILE_NAME = "cledc-info.json";

    /**
     * 緩衝 byte 陣列長度
     */
    public final static int BUFFER_SIZE = 1024;

    /**
     * 忽略的檔案副檔名清單
     */
    private final static String[] ignoringFileExtensions = new String[] {
            ".lcmd",
            ".lock",
            ".lrsp",
            ".pid",
            ".ocmd"
    };

    /**
     * 取得是否為不需要處理的檔案
     * @param file 檔案
     * @return true：不需要處理、false：需要處理
     */
    public static boolean isIgnoringFile(File file) {
        // Matches on the end of the bare file name and is case-sensitive, so "edc.lock" and
        // "edcf.pid" are skipped while "X.LOCK" or "a.lock.bak" are kept.
        for (String fileExtension : ignoringFileExtensions) {
            if (file.getName().endsWith(fileExtension)) {
                return true;
            }
        }

        // Reached only when no suffix matched, including for a name with no extension at all.
        return false;
    }

    /**
     * Private so no instances can be created outside the class; every member is static.
     */
    private GeneralDefine() {}
}
