/*
 * JNI bindings for a native library whose methods are all static and native. The static block
 * picks the 64-bit or 32-bit library name from the JVM's bitness, using JNA's Platform, and loads
 * it from java.library.path on first use of the class. If loading fails, UnsatisfiedLinkError
 * propagates, and later uses of the class fail too.
 */
package sw.programme.endecloudserverlauncher.manager;

import com.sun.jna.Platform;

import javax.swing.SwingWorker;

import sw.programme.endecloudserverlauncher.listener.ProgressListener;
import sw.programme.endecloudserverlauncher.model.LocalCommandResponseData;

public class EnDeCloudLauncherDataManager {
    private static final String LIB_NAME_X64 = "edcldtm-x64";
    private static final String LIB_NAME_X86 = "edcldtm-x86";

    static {
        String libName = Platform.is64Bit() ? LIB_NAME_X64 : LIB_NAME_X86;
        System.loadLibrary(libName);
    }

    public static native int initialize(String localAppDataPath);
    public static native int executeLocalCommand(String localCommand, String batchId);
    public static native LocalCommandResponseData getLocalCommandResponse(String localCommandTarget);
    /**
     * The progress listener and SwingWorker are handed to native code alongside the two file
     * paths.
     */
    public static native int encryptFile(String inputFilePath, String outputFilePath, ProgressListener progressListener, SwingWorker<Void, Void> worker);
    public static native int decryptFile(String inputFilePath, String outputFilePath, ProgressListener progressListener, SwingWorker<Void, Void> worker);
}
