/*
 * Encrypts or decrypts a whole file with a caller-chosen JCE transformation, key and IV, copying
 * it in 1 KiB chunks. While copying, it reports whole-percent progress to a listener and checks a
 * SwingWorker for cancellation between chunks. Progress is measured against the input file's size,
 * held below 100 during the copy and raised to 100 only after an uncancelled finish. The output
 * file is opened, and so created or truncated, before any data is copied.
 */
package sw.programme.endecloudserverlauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.listener.ProgressListener;

public class CryptoUtil {

    private static final Logger logger = LoggerFactory.getLogger(CryptoUtil.class);

    /**
     * Chunk size per read, so progress can change at most once per chunk.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Streams the input file through the cipher into the output file, reporting progress from 1 to
     * 100, or stopping short of 100 when the task is cancelled. Failures are logged here and
     * thrown on to the caller.
     */
    public static void encryptFile(byte[] keyBytes, byte[] ivBytes, String algorithm, String transformation, String inputFilePath, String outputFilePath, ProgressListener progressListener, SwingWorker<Void, Void> task) throws Exception {
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            // The transformation must accept an IV, since init always passes one; a mode that
            // takes no IV makes init throw.
            Cipher encryptCipher = Cipher.getInstance(transformation);

            encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);

            File inFile = new File(inputFilePath);
            File outFile = new File(outputFilePath);

            try (InputStream is = new FileInputStream(inFile);
                 CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(outFile), encryptCipher)) {

                // The denominator is the plaintext size; the ciphertext may be longer because of
                // padding, but only input bytes are counted.
                long originalFileLength = inFile.length();

                int totalBytes = 0;
                int lastProgress = 0;

                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                // Cancellation is checked after each read, so a chunk already read when the task
                // is cancelled is not written and the output is left partial.
                while ((length = is.read(buffer)) > 0 && !task.isCancelled()) {
                    cos.write(buffer, 0, length);

                    totalBytes += length;

                    // Example: 512 of 2048 bytes read gives round(25.0) = 25. Rounding can reach
                    // 100 before the last chunk, for instance at 99.6 percent, hence the cap
                    // below.
                    long currentProgress = Math.round(((double) totalBytes / originalFileLength) * 100);

                    if (currentProgress >= 100) {
                        currentProgress = 99;
                    }

                    // Reports only when the whole percent rises, so a large file yields at most 99
                    // calls inside the loop rather than one per chunk.
                    if (currentProgress > lastProgress) {
                        lastProgress = (int) currentProgress;
                        progressListener.onProgress((int) currentProgress);
                    }
                }

                // 100 is reported only on an uncancelled finish, which lets a listener tell
                // completion from cancellation.
                if (!task.isCancelled()) {
                    progressListener.onProgress(100);
                }

                // Closing the CipherOutputStream at the end of the try writes the final block;
                // flush alone does not finalise the cipher.
                cos.flush();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Streams the input file through the cipher into the output file, reporting progress from 1 to
     * 100, or stopping short of 100 when the task is cancelled. Failures are logged here and
     * thrown on to the caller.
     */
    public static void decryptFile(byte[] keyBytes, byte[] ivBytes, String algorithm, String transformation, String inputFilePath, String outputFilePath, ProgressListener progressListener, SwingWorker<Void, Void> task) throws Exception {
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher decryptCipher = Cipher.getInstance(transformation);

            decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);

            File inFile = new File(inputFilePath);
            File outFile = new File(outputFilePath);

            try (OutputStream os = new FileOutputStream(outFile);
                 CipherInputStream cis = new CipherInputStream(new FileInputStream(inFile), decryptCipher)) {

                // This is the length of the ciphertext, while the count below is of decrypted
                // bytes, which end short of it when padding is removed. The cap and the final 100
                // call cover that gap.
                long originalFileLength = inFile.length();

                int totalBytes = 0;
                int lastProgress = 0;

                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                // Reads return decrypted bytes in counts that need not match BUFFER_SIZE, so only
                // length bytes are written each time.
                while ((length = cis.read(buffer)) > 0 && !task.isCancelled()) {
                    os.write(buffer, 0, length);

                    totalBytes += length;

                    long currentProgress = Math.round(((double) totalBytes / originalFileLength) * 100);

                    if (currentProgress >= 100) {
                        currentProgress = 99;
                    }

                    if (currentProgress > lastProgress) {
                        lastProgress = (int) currentProgress;
                        progressListener.onProgress((int) currentProgress);
                    }
                }

                // As in encryptFile, 100 marks an uncancelled finish.
                if (!task.isCancelled()) {
                    progressListener.onProgress(100);
                }

                os.flush();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    private CryptoUtil() {

    }
}
