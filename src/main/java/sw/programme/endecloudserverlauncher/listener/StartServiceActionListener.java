/*
 * Handles the start-service action by checking inputs and then launching two Java services as
 * separate processes. It scans the working directory for the main service jar and the file service
 * jar, checks that the port text is an integer, and then starts both jars on a background thread,
 * main first and the file service two seconds later. Each failed check reports its own ErrorCode
 * through onServiceStartError and returns. Every callback is null-guarded, so the event listener
 * is optional.
 */
package sw.programme.endecloudserverlauncher.listener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.ErrorCode;
import sw.programme.endecloudserverlauncher.GeneralDefine;
import sw.programme.endecloudserverlauncher.util.NumberUtil;
import sw.programme.endecloudserverlauncher.util.OSUtil;

public class StartServiceActionListener implements ActionListener {
    private final Logger logger = LoggerFactory.getLogger(StartServiceActionListener.class);
    /**
     * The combo box and text field are read each time the action fires, not at construction, so
     * the latest user input is used.
     */
    private final JComboBox<String> ipAddrComboBox;
    private final JTextField portTextField;
    private final ServiceStartEventListener eventListener;

    public StartServiceActionListener(JComboBox<String> ipAddrComboBox, JTextField portTextField, ServiceStartEventListener eventListener) {
        this.ipAddrComboBox = ipAddrComboBox;
        this.portTextField = portTextField;
        this.eventListener = eventListener;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            if (eventListener != null) {
                eventListener.onInitializingServiceStart();
            }

            String endecloudJarName = null;
            String endecloudFileJarName = null;
            // "./" resolves against the JVM's working directory, so the jars must sit in the
            // directory the launcher was started from.
            File currentDir = new File("./");

            // File.list returns null if the directory cannot be read; requireNonNull then throws,
            // and the outer catch reports SYSTEM_ERROR.
            for (String fileName : Objects.requireNonNull(currentDir.list())) {
                // The file-service jar shares the main prefix, so the "file" exclusion keeps it
                // from being taken as the main jar, and "launcher" excludes the launcher's own
                // jar. The first match wins, and listing order is unspecified, so with several
                // versions present the pick is arbitrary.
                if (endecloudJarName == null && fileName.startsWith("cipherlab-endecloud") && fileName.endsWith(".jar") && !fileName.contains("launcher") && !fileName.contains("file")) {
                    endecloudJarName = fileName;
                }
                else if (endecloudFileJarName == null && fileName.startsWith("cipherlab-endecloud-file") && fileName.endsWith(".jar")) {
                    endecloudFileJarName = fileName;
                }
                // Stops scanning once both names are known.
                if (endecloudJarName != null && endecloudFileJarName != null) {
                    break;
                }
            }

            // The main jar is checked first, so if both jars are missing only MAIN_JAR_NOT_FOUND
            // is reported.
            if (endecloudJarName == null) {
                if (eventListener != null) {
                    eventListener.onServiceStartError(ErrorCode.MAIN_JAR_NOT_FOUND);
                }
                return;
            }

            if (endecloudFileJarName == null) {
                if (eventListener != null) {
                    eventListener.onServiceStartError(ErrorCode.FILE_JAR_NOT_FOUND);
                }
                return;
            }

            String serverAddress = (String) ipAddrComboBox.getSelectedItem();
            String serverPort = portTextField.getText().trim();

            // Only integer form is checked here. The trimmed text itself, for example "8080", is
            // passed on unchanged as the port argument.
            if (!NumberUtil.isInteger(serverPort)) {
                if (eventListener != null) {
                    eventListener.onServiceStartError(ErrorCode.INVALID_SERVER_PORT);
                }
                return;
            }

            // This fires before any process is launched. A launch failure arrives later from the
            // background thread, so a listener can get "started" and then an error.
            if (eventListener != null) {
                eventListener.onServiceStartStarted(serverAddress, serverPort);
            }

            // Copies are needed because the lambda can only capture effectively final locals, and
            // the originals are reassigned in the loop.
            final String finalEndecloudJarName = endecloudJarName;
            final String finalEndecloudFileJarName = endecloudFileJarName;
            // Running on a separate thread keeps the two-second sleep and process start-up off the
            // Swing event thread.
            new Thread(() -> {
                try {
                    boolean windowsOS = OSUtil.isWindowsOS();

                    String serverAddressArg = String.format("--server.address=%s", serverAddress);
                    String serverPortArg = String.format("--server.port=%s", serverPort);
                    // The main service is given the file server's port, the same
                    // GeneralDefine.FILE_SERVER_PORT the file service is bound to below.
                    String fsvrPortArg = String.format("--fsvr-port=%d", GeneralDefine.FILE_SERVER_PORT);

                    ProcessBuilder mainProcessBuilder = new ProcessBuilder();
                    // On Windows the command runs through "cmd /c"; elsewhere javaw is invoked
                    // directly.
                    if (windowsOS) {
                        mainProcessBuilder.command("cmd", "/c", "javaw", "-jar", finalEndecloudJarName, serverAddressArg, serverPortArg, fsvrPortArg);
                    }
                    else {
                        mainProcessBuilder.command("javaw", "-jar", finalEndecloudJarName, serverAddressArg, serverPortArg, fsvrPortArg);
                    }
                    // start() returns as soon as the process is spawned; it neither waits for the
                    // service to be ready nor reads its output.
                    mainProcessBuilder.start();

                    // This is a fixed gap before the file service starts, not a readiness check;
                    // if the main service is slower, nothing waits for it.
                    Thread.sleep(2000);

                    // This reuses the --server.port key, but with the file server port, and the
                    // file service binds to the same address as the main one.
                    String fileServerPortArg = String.format("--server.port=%d", GeneralDefine.FILE_SERVER_PORT);

                    ProcessBuilder fileProcessBuilder = new ProcessBuilder();
                    if (windowsOS) {
                        fileProcessBuilder.command("cmd", "/c", "javaw", "-jar", finalEndecloudFileJarName, serverAddressArg, fileServerPortArg);
                    }
                    else {
                        fileProcessBuilder.command("javaw", "-jar", finalEndecloudFileJarName, serverAddressArg, fileServerPortArg);
                    }
                    fileProcessBuilder.start();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    if (eventListener != null) {
                        eventListener.onServiceStartError(ErrorCode.SYSTEM_ERROR);
                    }
                }
            }).start();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (eventListener != null) {
                eventListener.onServiceStartError(ErrorCode.SYSTEM_ERROR);
            }
        }
    }
}
