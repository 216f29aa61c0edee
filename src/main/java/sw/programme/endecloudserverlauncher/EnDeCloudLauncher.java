/*
 * Runs a Swing window and tray icon for starting and stopping a local service on a chosen IPv4
 * address and port, and for resetting its admin password. main allows only one launcher per
 * machine user by holding a file lock, sets the shared app data path, and then builds the launcher
 * on the event thread, calling initialize and then createAndShowGUI. Whether the service is
 * running is read by probing the lock files the services hold, once at startup and then on a
 * scheduled poll, and updateUI switches the controls to match. Shutdown and reset requests go out
 * through EnDeCloudLauncherDataManager, each tagged with a fresh random batch id kept in
 * lastLocalCommandRecordMap. Replies come back through onLocalCommandResponseReceived and are only
 * acted on when their batch id matches the latest one sent. Flags such as serviceRunning, hasError
 * and resettingAdminPassword are shared between the event thread, the poll thread and short-lived
 * worker threads.
 */
package sw.programme.endecloudserverlauncher;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserverlauncher.listener.AboutActionListener;
import sw.programme.endecloudserverlauncher.listener.ExportActionListener;
import sw.programme.endecloudserverlauncher.listener.ImportActionListener;
import sw.programme.endecloudserverlauncher.listener.LocalCommandEventListener;
import sw.programme.endecloudserverlauncher.listener.OpenRunningLauncherEventListener;
import sw.programme.endecloudserverlauncher.listener.ServiceStartEventListener;
import sw.programme.endecloudserverlauncher.listener.ServiceStopEventListener;
import sw.programme.endecloudserverlauncher.listener.StartServiceActionListener;
import sw.programme.endecloudserverlauncher.listener.StopServiceActionListener;
import sw.programme.endecloudserverlauncher.manager.EnDeCloudLauncherDataManager;
import sw.programme.endecloudserverlauncher.model.LauncherSetting;
import sw.programme.endecloudserverlauncher.model.LocalAppData;
import sw.programme.endecloudserverlauncher.model.LocalCommandRecord;
import sw.programme.endecloudserverlauncher.model.LocalCommandResponseData;
import sw.programme.endecloudserverlauncher.service.LocalCommandResponseService;
import sw.programme.endecloudserverlauncher.service.OpenRunningLauncherService;
import sw.programme.endecloudserverlauncher.type.LocalCommand;
import sw.programme.endecloudserverlauncher.type.LocalCommandResponseStatus;
import sw.programme.endecloudserverlauncher.util.FontUtil;
import sw.programme.endecloudserverlauncher.util.IconUtil;
import sw.programme.endecloudserverlauncher.util.OSUtil;
import sw.programme.endecloudserverlauncher.util.RandomUtil;
import sw.programme.endecloudserverlauncher.util.VersionUtil;

/**
 * Acts as its own callback target: the start and stop listeners, the local command response
 * service and the open-running-launcher service all report back through the interface methods
 * here.
 */
public class EnDeCloudLauncher implements LocalCommandEventListener, ServiceStartEventListener, ServiceStopEventListener, OpenRunningLauncherEventListener {

    private static final Logger logger = LoggerFactory.getLogger(EnDeCloudLauncher.class);

    /**
     * Set once by main before any instance is built, because the constructor reads the settings
     * file from it; every lock, settings and marker file here is resolved against this directory.
     */
    private static Path endecloudLocalAppDataPath;

    /**
     * Kept in a static field so the channel stays open for the life of the process; the launcher
     * lock taken on it lasts only as long as the channel is open.
     */
    private static FileChannel lockFileChannel;

    private final JFrame frame;

    private final JPanel panel;

    private final JMenuBar menuBar;

    /**
     * Filled by createAndShowGUI with the IPv4 addresses of interfaces that are up and not
     * loopback; when it is empty, the fallback message UI is shown instead of the server form.
     */
    private final List<String> ipAddressList;

    /**
     * One constraints object is shared by every add in createServerConfigurationUI, so each
     * component inherits whatever the previous steps set and did not reset.
     */
    private final GridBagConstraints gbc;

    /**
     * Single thread that runs the periodic service status poll; exitApplication shuts it down.
     */
    private final ScheduledExecutorService checkingServiceExecutorService;

    private final JComboBox<String> ipAddrComboBox;

    private final JTextField portTextField;

    private final JButton startBtn;

    private final JButton stopBtn;

    private final JLabel hintLabel;

    /**
     * Never null: getLauncherSetting falls back to a new default object when the file is missing
     * or unreadable.
     */
    private final LauncherSetting launcherSetting;

    private final StopServiceActionListener stopServiceActionListener;

    /**
     * One record per LocalCommand except UNKNOWN, holding the batch id and reply status of the
     * most recent request of that kind; a reply is only accepted if it carries this batch id.
     */
    private final ConcurrentHashMap<LocalCommand, LocalCommandRecord> lastLocalCommandRecordMap;

    /**
     * These three menu items are null until createMenuBar runs, which is why several callbacks
     * null-check the reset item.
     */
    private JMenuItem fileResetAdminPasswordMenuItem;

    private JMenuItem fileExportDataMenuItem;

    private JMenuItem fileImportDataMenuItem;

    /**
     * systemTray and trayIcon stay null when the platform has no tray or setup fails, and updateUI
     * checks for that.
     */
    private SystemTray systemTray;

    private TrayIcon trayIcon;

    private Image trayIconImageRunning;

    private Image trayIconImageNotRunning;

    /**
     * Result of the last lock-file probe of the main service; it drives which controls updateUI
     * enables.
     */
    private boolean serviceRunning;

    /**
     * Time of the last start or stop click; the poll skips probing for 4000 ms after it so a
     * service that is still starting or stopping is not misreported.
     */
    private long actionTimeMillis;

    /**
     * While true, updateUI leaves the hint label alone so an error message stays visible across
     * polls, until the next start or stop attempt clears it.
     */
    private boolean hasError;

    /**
     * While a reset request is pending, this stops updateUI from re-enabling the reset menu item
     * on each poll.
     */
    private boolean resettingAdminPassword;

    public EnDeCloudLauncher() {
        this.frame = new JFrame();
        this.panel = new JPanel();
        this.menuBar = new JMenuBar();
        this.ipAddressList = new ArrayList<>();
        this.gbc = new GridBagConstraints();
        this.checkingServiceExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.lastLocalCommandRecordMap = new ConcurrentHashMap<>();

        // Relies on endecloudLocalAppDataPath already being set by main, since the settings file
        // path is built from it.
        this.launcherSetting = getLauncherSetting();
        this.stopServiceActionListener = new StopServiceActionListener(this, endecloudLocalAppDataPath, this);

        this.hintLabel = new JLabel();
        FontUtil.setFont(this.hintLabel, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);

        this.ipAddrComboBox = new JComboBox<>();
        FontUtil.setFont(this.ipAddrComboBox, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);

        // The port field starts with the port saved from the last successful start, or the default
        // setting's value.
        this.portTextField = new JTextField(launcherSetting.getServerPort());
        FontUtil.setFont(this.portTextField, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);

        this.startBtn = new JButton("START SERVICE");
        FontUtil.setFont(this.startBtn, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);
        this.startBtn.setFocusable(false);

        this.stopBtn = new JButton("STOP SERVICE");
        FontUtil.setFont(this.stopBtn, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);
        this.stopBtn.setFocusable(false);

        // The start listener reads the chosen address and port itself and reports progress back
        // through the ServiceStart callbacks on this object.
        this.startBtn.addActionListener(new StartServiceActionListener(ipAddrComboBox, portTextField, this));
        this.stopBtn.addActionListener(stopServiceActionListener);

        // keep a record of the last request for each known local command
        for (LocalCommand localCommand : LocalCommand.values()) {
            // UNKNOWN gets no record, so it can never be matched as a pending request.
            if (localCommand == LocalCommand.UNKNOWN) {
                continue;
            }

            lastLocalCommandRecordMap.put(localCommand, new LocalCommandRecord(localCommand));
        }
    }

    /**
     * Drops a reply that has no batch id, names an unknown command, or carries a batch id other
     * than the last one sent for that command, so late replies to older requests are ignored. For
     * example, if a reset was sent with id A and then again with id B, a reply tagged A is
     * discarded. It stores the reply status first and then reacts per command.
     */
    @Override
    public void onLocalCommandResponseReceived(LocalCommandResponseData responseData) {
        try {
            if (responseData == null || responseData.getBatchId() == null || responseData.getBatchId().isEmpty()) {
                return;
            }

            LocalCommand localCommand = LocalCommand.getByName(responseData.getCommand());
            if (localCommand == LocalCommand.UNKNOWN) {
                return;
            }

            LocalCommandRecord localCommandRecord = lastLocalCommandRecordMap.get(localCommand);
            if (localCommandRecord == null || !responseData.getBatchId().equals(localCommandRecord.getBatchId())) {
                return;
            }

            // Storing the status here is what the reset timeout thread checks: once it is no
            // longer UNKNOWN, the timeout shows no error.
            LocalCommandResponseStatus localCommandResponseStatus = LocalCommandResponseStatus.getByName(responseData.getStatus());
            localCommandRecord.setLocalCommandResponseStatus(localCommandResponseStatus);

            if (localCommand == LocalCommand.RESET_ADMIN_PASSWORD_TO_DEFAULT) {
                // Dialogs and flag updates are posted to the event thread; the reset item is
                // re-enabled only if the service is still running.
                SwingUtilities.invokeLater(() -> {
                    if (localCommandResponseStatus == LocalCommandResponseStatus.OK) {
                        JOptionPane.showMessageDialog(frame, "Admin password has been reset to default value successfully.", "SUCCESS", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(frame, "Fail to reset admin password to default value. Please try again later.", "ERROR", JOptionPane.ERROR_MESSAGE);
                    }

                    if (serviceRunning && fileResetAdminPasswordMenuItem != null) {
                        fileResetAdminPasswordMenuItem.setEnabled(true);
                    }

                    resettingAdminPassword = false;
                });
                return;
            }

            // A successful shutdown reply is only logged; the UI changes when the poll next finds
            // the service lock file free.
            if (localCommand == LocalCommand.SHUTDOWN_SERVICE) {
                if (localCommandResponseStatus == LocalCommandResponseStatus.OK) {
                    logger.info("Main service is shutting down");
                } else {
                    logger.error("Unable to shutdown main service");

                    // A failed reply is reported through the stop-error callback, which puts the
                    // error code in the hint label and holds it there.
                    onServiceStopError(ErrorCode.FAIL_TO_STOP_MAIN_SERVICE);
                }

                return;
            }

            if (localCommand == LocalCommand.SHUTDOWN_FILE_SERVICE) { // stopping service
                if (localCommandResponseStatus == LocalCommandResponseStatus.OK) {
                    logger.info("File service is shutting down");
                } else {
                    logger.error("Unable to shutdown file service");

                    onServiceStopError(ErrorCode.FAIL_TO_STOP_FILE_SERVICE);
                }

                return;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onInitializingServiceStart() {
        SwingUtilities.invokeLater(() -> {
            hasError = false;

            hintLabel.setText("Starting service...");
        });
    }

    @Override
    public void onServiceStartError(ErrorCode errorCode) {
        // Sets hasError so the poll does not overwrite the message; an invalid port gets its own
        // text, and any other error shows its numeric code.
        SwingUtilities.invokeLater(() -> {
            hasError = true;

            if (errorCode == ErrorCode.INVALID_SERVER_PORT) {
                hintLabel.setText("Invalid server port");
            } else {
                hintLabel.setText("Unable to start service (" + errorCode.getCode() + ")");
            }
        });
    }

    @Override
    public void onServiceStartStarted(String serverAddress, String serverPort) {
        // Stamping actionTimeMillis starts the 4-second grace period in which the poll does not
        // probe, and the inputs are locked while the service starts.
        SwingUtilities.invokeLater(() -> {
            actionTimeMillis = System.currentTimeMillis();

            ipAddrComboBox.setEnabled(false);
            portTextField.setEnabled(false);

            startBtn.setEnabled(false);
        });

        // The chosen address and port are saved on a separate thread so file writing stays off the
        // event thread.
        new Thread(() -> {
            launcherSetting.setServerAddress(serverAddress);
            launcherSetting.setServerPort(serverPort);

            saveLauncherSettingToFile();
        }).start();
    }

    @Override
    public void onInitializingServiceStop() {
        SwingUtilities.invokeLater(() -> {
            hasError = false;

            hintLabel.setText("Stopping service...");
        });
    }

    @Override
    public void onServiceStopError(ErrorCode errorCode) {
        SwingUtilities.invokeLater(() -> {
            hasError = true;

            hintLabel.setText("Unable to stop service (" + errorCode.getCode() + ")");
        });
    }

    @Override
    public void onServiceStopStarted() {
        // Only the stop button is disabled here; the poll re-enables controls to match the real
        // state once the grace period has passed.
        SwingUtilities.invokeLater(() -> {
            actionTimeMillis = System.currentTimeMillis();

            stopBtn.setEnabled(false);
        });
    }

    @Override
    public void onServiceStopResult(String commandResult) {
        logger.info(commandResult);
    }

    @Override
    public void onOpenRunningLauncherTriggered() {
        // Brings the window back when another launcher instance asks for it; setting the state to
        // NORMAL also restores it if it was minimised.
        SwingUtilities.invokeLater(() -> {
            frame.setVisible(true);

            frame.setState(JFrame.NORMAL);
        });
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Infers the state from the main service's lock file. If the file is missing, the service is
     * not running; if tryLock succeeds, no other process holds the lock, so the service is not
     * running and the lock is released at once; if tryLock returns null, the lock is held
     * elsewhere and the service counts as running. Any exception is logged and leaves the default,
     * so a failed probe reports running.
     */
    public boolean isMainServiceRunning() {
        boolean running = true;

        try {
            Path lockFilePath = Paths.get(endecloudLocalAppDataPath.toString(), GeneralDefine.MAIN_SERVICE_LOCK_FILE_NAME);
            if (Files.exists(lockFilePath)) {
                try (FileChannel fc = FileChannel.open(lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                    FileLock lock = fc.tryLock();

                    if (lock != null) {
                        // service is not running

                        running = false;
                        lock.release();
                    }
                }
            } else {
                running = false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return running;
    }

    /**
     * Same probe as isMainServiceRunning, applied to the file service's lock file: a missing file
     * or a free lock means not running, and a held lock or any exception means running.
     */
    public boolean isFileServiceRunning() {
        boolean running = true;

        try {
            Path lockFilePath = Paths.get(endecloudLocalAppDataPath.toString(), GeneralDefine.FILE_SERVICE_LOCK_FILE_NAME);
            if (Files.exists(lockFilePath)) {
                try (FileChannel fc = FileChannel.open(lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                    FileLock lock = fc.tryLock();

                    if (lock != null) {
                        // service is not running

                        running = false;
                        lock.release();
                    }
                }
            } else {
                running = false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return running;
    }

    /**
     * Sends SHUTDOWN_SERVICE and then SHUTDOWN_FILE_SERVICE. Each record gets a fresh batch id and
     * an UNKNOWN status before sending, so only the reply to this request is matched. A nonzero
     * result code throws, so a main-service failure skips the file-service request, and any
     * failure is shown as SYSTEM_ERROR.
     */
    public void shutdownService() {
        try {
            LocalCommandRecord shutdownServiceLocalCommandRecord = lastLocalCommandRecordMap.get(LocalCommand.SHUTDOWN_SERVICE);
            shutdownServiceLocalCommandRecord.setBatchId(RandomUtil.getRandomString(GeneralDefine.LOCAL_COMMAND_BATCH_ID_LENGTH));
            shutdownServiceLocalCommandRecord.setLocalCommandResponseStatus(LocalCommandResponseStatus.UNKNOWN);

            int resultCode = EnDeCloudLauncherDataManager.executeLocalCommand(shutdownServiceLocalCommandRecord.getLocalCommand().name(), shutdownServiceLocalCommandRecord.getBatchId());

            if (resultCode != 0) {
                throw new Exception("Unable to shutdown main service (error: " + resultCode + ")");
            }

            LocalCommandRecord shutdownFileServiceLocalCommandRecord = lastLocalCommandRecordMap.get(LocalCommand.SHUTDOWN_FILE_SERVICE);
            shutdownFileServiceLocalCommandRecord.setBatchId(RandomUtil.getRandomString(GeneralDefine.LOCAL_COMMAND_BATCH_ID_LENGTH));
            shutdownFileServiceLocalCommandRecord.setLocalCommandResponseStatus(LocalCommandResponseStatus.UNKNOWN);

            resultCode = EnDeCloudLauncherDataManager.executeLocalCommand(shutdownFileServiceLocalCommandRecord.getLocalCommand().name(), shutdownFileServiceLocalCommandRecord.getBatchId());

            if (resultCode != 0) {
                throw new Exception("Unable to shutdown file service (error: " + resultCode + ")");
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);

            onServiceStopError(ErrorCode.SYSTEM_ERROR);
        }
    }

    private void initialize() {
        // A nonzero result from the data manager ends the process before any window or listener
        // service is set up.
        int result = EnDeCloudLauncherDataManager.initialize(endecloudLocalAppDataPath.toString());
        if (result != 0) {
            logger.error("Fail to initialize (error: " + result + ")");

            System.exit(0);
            return;
        }

        // setup local command response
        LocalCommandResponseService localCommandResponseService = new LocalCommandResponseService(endecloudLocalAppDataPath, this);
        localCommandResponseService.initialize();

        // setup open running launcher
        OpenRunningLauncherService openRunningLauncherService = new OpenRunningLauncherService(endecloudLocalAppDataPath, this);
        openRunningLauncherService.initialize();

        // setup option pane custom strings
        UIManager.put("OptionPane.cancelButtonText", "CANCEL");
        UIManager.put("OptionPane.noButtonText", "NO");
        UIManager.put("OptionPane.okButtonText", "OK");
        UIManager.put("OptionPane.yesButtonText", "YES");

        // check availability of font family
        FontUtil.isFontAvailable(FontUtil.FONT_FAMILY_NAME_VERDANA);
    }

    private void createAndShowGUI() {
        // Set frame properties
        frame.setTitle(GeneralDefine.APPLICATION_NAME);
        frame.setResizable(false);

        Image image = IconUtil.getFrameIconImage();
        if (image != null) {
            frame.setIconImage(image);
        }

        panel.setBorder(new EmptyBorder(16, 16, 16, 16));

        frame.setContentPane(panel);

        // Collects the addresses offered in the address list: loopback and down interfaces are
        // skipped, as are IPv6 and blank addresses. A SocketException part way through keeps
        // whatever was gathered before it.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();

                    if (address instanceof Inet6Address) {
                        continue;
                    }

                    String ip = address.getHostAddress();
                    if (ip == null) {
                        continue;
                    }
                    ip = ip.trim();
                    if (ip.isEmpty()) {
                        continue;
                    }

                    ipAddressList.add(ip);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (!ipAddressList.isEmpty()) {
            createServerConfigurationUI();
        } else {
            createIPAddressNotFoundUI();
        }

        // The menu must exist before updateUI runs, because updateUI enables and disables the
        // export and import items without a null check.
        createMenuBar();
        addIconInSystemTray();

        // First probe happens before the window is shown, so the controls start in the right
        // state.
        serviceRunning = isMainServiceRunning();
        updateUI();

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // checking service status
        checkingServiceExecutorService.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() - actionTimeMillis <= 4000) {
                // leave some leeway
                // server will take a certain period of time to start or stop
                return;
            }

            serviceRunning = isMainServiceRunning();
            updateUI();
        }, 1000, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Fallback shown when no usable address was found; the address, port and button controls are
     * not added to the panel.
     */
    private void createIPAddressNotFoundUI() {
        frame.setSize(300, 200);

        panel.setLayout(new BorderLayout());

        JTextArea textArea = new JTextArea();
        textArea.append("No IP address can be found in this machine. Please make sure that the network interface has been configured properly in this machine before starting EnDeCloud service.");
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);

        panel.add(textArea);
    }

    /**
     * Rows: 0 is the hint label across both columns, 1 the address label and list, 2 the port
     * label and field, 3 and 4 the start and stop buttons across both columns.
     */
    private void createServerConfigurationUI() {
        frame.setMinimumSize(new Dimension(350, 320));

        panel.setLayout(new GridBagLayout());

        JLabel serverAddressLabel = new JLabel("Server Address: ");
        FontUtil.setFont(serverAddressLabel, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);

        JLabel serverPortLabel = new JLabel("Server Port: ");
        FontUtil.setFont(serverPortLabel, FontUtil.FONT_FAMILY_NAME_VERDANA, FontUtil.APPLICATION_DEFAULT_FONT_SIZE);

        // Set constraints for the grid bag layout
        gbc.insets = new Insets(10, 4, 10, 4); // Padding

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        panel.add(hintLabel, gbc);

        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.LINE_END;
        panel.add(serverAddressLabel, gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.LINE_START;

        // The saved address is selected only if it is still one of this machine's addresses;
        // otherwise the list keeps its first entry selected.
        String serverAddressSetting = "";
        if (launcherSetting != null && launcherSetting.getServerAddress() != null && !launcherSetting.getServerAddress().isEmpty()) {
            serverAddressSetting = launcherSetting.getServerAddress();
        }

        String selectedIpAddrItem = null;
        for (String ipAddress : ipAddressList) {
            if (ipAddress.equals(serverAddressSetting)) {
                selectedIpAddrItem = ipAddress;
            }

            ipAddrComboBox.addItem(ipAddress);
        }

        if (selectedIpAddrItem != null) {
            ipAddrComboBox.setSelectedItem(selectedIpAddrItem);
        }

        panel.add(ipAddrComboBox, gbc);

        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(serverPortLabel, gbc);

        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridx = 1;
        // Fill is never reset after this, so the start and stop buttons added below also stretch
        // across both columns.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(portTextField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        panel.add(startBtn, gbc);

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        panel.add(stopBtn, gbc);

        frame.pack();
    }

    private void createMenuBar() {
        fileResetAdminPasswordMenuItem = new JMenuItem("Reset Admin Password");
        fileResetAdminPasswordMenuItem.addActionListener(new ResetAdminPasswordActionListener());

        fileImportDataMenuItem = new JMenuItem("Import");
        fileImportDataMenuItem.addActionListener(new ImportActionListener(this, endecloudLocalAppDataPath));

        fileExportDataMenuItem = new JMenuItem("Export");
        fileExportDataMenuItem.addActionListener(new ExportActionListener(this, endecloudLocalAppDataPath));

        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener(e -> {
            exitApplication();
        });

        JMenuItem helpAboutMenuItem = new JMenuItem("About");
        helpAboutMenuItem.addActionListener(new AboutActionListener(frame));

        // Create File menu to contain all actions
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        fileMenu.add(fileResetAdminPasswordMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(fileExportDataMenuItem);
        fileMenu.add(fileImportDataMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);
        menuBar.add(fileMenu);

        // Create the help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(helpAboutMenuItem);
        menuBar.add(helpMenu);

        frame.setJMenuBar(menuBar);
    }

    /**
     * Runs on the event thread. While the service runs: inputs and start are disabled, stop is
     * enabled, export and import are disabled, and reset is enabled unless a reset is pending.
     * While it is stopped, these switch the other way and reset is disabled. The hint label
     * changes only when no error is being shown.
     */
    private void updateUI() {
        SwingUtilities.invokeLater(() -> {
            if (serviceRunning) {
                if (!hasError) {
                    hintLabel.setText(GeneralDefine.SERVICE_IS_RUNNING);
                }

                if (trayIcon != null) {
                    trayIcon.setImage(trayIconImageRunning);
                    trayIcon.setToolTip(GeneralDefine.ENDECLOUD_SERVICE_IS_RUNNING);
                }

                ipAddrComboBox.setEnabled(false);
                portTextField.setEnabled(false);

                startBtn.setEnabled(false);
                stopBtn.setEnabled(true);

                if (!resettingAdminPassword && fileResetAdminPasswordMenuItem != null) {
                    fileResetAdminPasswordMenuItem.setEnabled(true);
                }

                fileExportDataMenuItem.setEnabled(false);
                fileImportDataMenuItem.setEnabled(false);
            } else {
                if (!hasError) {
                    hintLabel.setText(GeneralDefine.SERVICE_IS_NOT_RUNNING);
                }

                if (trayIcon != null) {
                    trayIcon.setImage(trayIconImageNotRunning);
                    trayIcon.setToolTip(GeneralDefine.ENDECLOUD_SERVICE_IS_NOT_RUNNING);
                }

                ipAddrComboBox.setEnabled(true);
                portTextField.setEnabled(true);

                startBtn.setEnabled(true);
                stopBtn.setEnabled(false);

                if (fileResetAdminPasswordMenuItem != null) {
                    fileResetAdminPasswordMenuItem.setEnabled(false);
                }

                fileExportDataMenuItem.setEnabled(true);
                fileImportDataMenuItem.setEnabled(true);
            }
        });
    }

    /**
     * Reads the JSON settings file with Gson. A missing file, a read or parse error, or a null
     * result (as Gson returns for empty input) all fall back to a new default LauncherSetting.
     */
    private LauncherSetting getLauncherSetting() {
        LauncherSetting launcherSetting = null;

        try {
            File launcherSettingFile = new File(endecloudLocalAppDataPath.toString() + "/" + GeneralDefine.LAUNCHER_SETTING_FILE_NAME);
            if (launcherSettingFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(launcherSettingFile))) {
                    launcherSetting = new Gson().fromJson(reader, LauncherSetting.class);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        if (launcherSetting == null) {
            launcherSetting = new LauncherSetting();
        }

        return launcherSetting;
    }

    /**
     * Overwrites the whole settings file with the current setting as JSON; failures are only
     * logged, so a failed save leaves the previous file or none.
     */
    private void saveLauncherSettingToFile() {
        try {
            String launcherSettingJson = new Gson().toJson(launcherSetting);
            if (launcherSettingJson == null || launcherSettingJson.isEmpty()) {
                throw new Exception("Unable to convert launcher setting");
            }

            File launcherSettingFile = new File(endecloudLocalAppDataPath.toString() + "/" + GeneralDefine.LAUNCHER_SETTING_FILE_NAME);

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(launcherSettingFile))) {
                writer.write(launcherSettingJson);

                writer.flush();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void addIconInSystemTray() {
        try {
            if (!SystemTray.isSupported()) {
                logger.info("System tray is not supported");
                return;
            }

            // A missing image resource makes requireNonNull throw, which the catch below logs; if
            // that happens, trayIcon stays null and no icon is added.
            ClassLoader classLoader = getClass().getClassLoader();
            trayIconImageRunning = ImageIO.read(
                    Objects.requireNonNull(
                            classLoader.getResource("endecloud-16x16.png")
                    )
            );
            trayIconImageNotRunning = ImageIO.read(
                    Objects.requireNonNull(
                            classLoader.getResource("endecloud-stopped-16x16.png")
                    )
            );

            systemTray = SystemTray.getSystemTray();
            // The icon starts with the running image; updateUI swaps the image and tooltip to
            // match the probed state.
            trayIcon = new TrayIcon(trayIconImageRunning);

            MenuItem openMenuItem = new MenuItem("Open EnDeCloud Server Launcher");
            openMenuItem.addActionListener(event -> {
                frame.setVisible(true);

                frame.setState(JFrame.NORMAL);
            });

            MenuItem exitMenuItem = new MenuItem("Exit");
            exitMenuItem.addActionListener(event -> {
                exitApplication();
            });

            PopupMenu popupMenu = new PopupMenu();
            popupMenu.add(openMenuItem);
            popupMenu.addSeparator();
            popupMenu.add(exitMenuItem);

            trayIcon.setPopupMenu(popupMenu);

            systemTray.add(trayIcon);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void exitApplication() {
        // Asks for confirmation on the event thread; on yes, it stops the poll and removes the
        // tray icon before exiting.
        SwingUtilities.invokeLater(() -> {
            int result = JOptionPane.showConfirmDialog(
                    frame,
                    "Are you sure you want to exit EnDeCloud Launcher?",
                    GeneralDefine.APPLICATION_NAME,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (result == JOptionPane.YES_OPTION) {
                // Stop checking service executor service
                checkingServiceExecutorService.shutdownNow();

                if (systemTray != null && trayIcon != null) {
                    systemTray.remove(trayIcon);
                }
                System.exit(0);
            }
        });
    }

    /**
     * Checks the platform, prepares the app data directory, and takes the single-instance lock
     * before any UI is built. Every failure is logged and the process exits with status 0.
     */
    public static void main(String[] args) {
        try {
            String serverVersion = VersionUtil.getServerVersion();
            logger.info("Starting server launcher (server version: " + serverVersion + ")...");

            if (!OSUtil.isWindowsOS()) {
                logger.info("This application only supports Windows Platform presently");

                System.exit(0);
                return;
            }

            LocalAppData localAppData = new LocalAppData();
            if (localAppData.getPath() == null) {
                throw new Exception("Unable to get local app data dir");
            }

            endecloudLocalAppDataPath = localAppData.getPath();

            // Files.createDirectory creates only the last level of the path, so its parent must
            // already exist, or this throws and main exits.
            if (!Files.exists(endecloudLocalAppDataPath)) {
                Files.createDirectory(endecloudLocalAppDataPath);
            }

            Path lockFilePath = Paths.get(endecloudLocalAppDataPath.toString(), GeneralDefine.LAUNCHER_LOCK_FILE_NAME);
            lockFileChannel = FileChannel.open(lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the launcher lock, meaning a
            // launcher is already running.
            FileLock lock = lockFileChannel.tryLock();
            if (lock == null) {
                logger.info("Server launcher has been running. Trying to open running server launcher...");

                // The current time is written to a marker file in the same directory given to the
                // running instance's OpenRunningLauncherService, whose callback shows that
                // instance's window; this process then exits.
                File openRunningLauncherFile = new File(endecloudLocalAppDataPath + "/" + GeneralDefine.OPEN_RUNNING_LAUNCHER_FILE_NAME);

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(openRunningLauncherFile))) {
                    writer.write(String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                System.exit(0);
                return;
            }

            try {
                // The look and feel is set before any component is built; if it fails, the default
                // look is used.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
                // ignored
            }

            // Order matters: the constructor needs the static path, initialize can exit early on
            // failure, and createAndShowGUI builds the window.
            SwingUtilities.invokeLater(() -> {
                EnDeCloudLauncher app = new EnDeCloudLauncher();

                app.initialize();

                app.createAndShowGUI();
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            System.exit(0);
        }
    }

    /**
     * Inner class so it can use the frame, the flags and the command map. After the user confirms,
     * the menu item is disabled and the request is sent from a worker thread with a fresh batch
     * id. The result comes from onLocalCommandResponseReceived, from the error branch here, or
     * from a 10-second timeout.
     */
    private class ResetAdminPasswordActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            int result = JOptionPane.showConfirmDialog(
                    frame,
                    "Do you really want to reset admin password to default value?",
                    "Reset admin password",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            if (result != JOptionPane.YES_OPTION) {
                return;
            }

            // Set before the request is sent, so a poll in the meantime cannot re-enable the menu
            // item.
            resettingAdminPassword = true;

            if (fileResetAdminPasswordMenuItem != null) {
                fileResetAdminPasswordMenuItem.setEnabled(false);
            }

            new Thread(() -> {
                // execute local command
                LocalCommandRecord localCommandRecord = lastLocalCommandRecordMap.get(LocalCommand.RESET_ADMIN_PASSWORD_TO_DEFAULT);
                // The new batch id replaces any earlier one, so a reply to an older reset is
                // ignored from here on.
                localCommandRecord.setBatchId(RandomUtil.getRandomString(GeneralDefine.LOCAL_COMMAND_BATCH_ID_LENGTH));
                localCommandRecord.setLocalCommandResponseStatus(LocalCommandResponseStatus.UNKNOWN);

                int resultCode = EnDeCloudLauncherDataManager.executeLocalCommand(localCommandRecord.getLocalCommand().name(), localCommandRecord.getBatchId());
                // A nonzero code means the command could not be issued at all. In that case no
                // reply or timeout will follow, so the pending state is cleared here.
                if (resultCode != 0) {
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(frame, "Unable to reset admin password to default value. Please try again later.", "ERROR", JOptionPane.ERROR_MESSAGE);

                        if (serviceRunning && fileResetAdminPasswordMenuItem != null) {
                            fileResetAdminPasswordMenuItem.setEnabled(true);
                        }

                        resettingAdminPassword = false;
                    });

                    return;
                }

                // if there is no response for 10 seconds, it will be considered an error
                new Thread(() -> {
                    try {
                        // The timeout only shows its error if the status is still UNKNOWN. For
                        // example, an OK reply at 3 s sets the status to OK, so the check at 10 s
                        // does nothing.
                        Thread.sleep(10000);

                        LocalCommandRecord resetAdminPasswordLocalCommandRecord = lastLocalCommandRecordMap.get(LocalCommand.RESET_ADMIN_PASSWORD_TO_DEFAULT);
                        if (resetAdminPasswordLocalCommandRecord.getLocalCommandResponseStatus() == LocalCommandResponseStatus.UNKNOWN) {
                            SwingUtilities.invokeLater(() -> {
                                JOptionPane.showMessageDialog(frame, "Unable to reset admin password to default value. Please make sure that EnDecloud server has been started and try again later.", "ERROR", JOptionPane.ERROR_MESSAGE);

                                if (serviceRunning && fileResetAdminPasswordMenuItem != null) {
                                    fileResetAdminPasswordMenuItem.setEnabled(true);
                                }

                                resettingAdminPassword = false;
                            });
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }).start();
            }).start();
        }
    }
}
