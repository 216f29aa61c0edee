/*
 * Runs as four ordered steps that share static state: an empty port must fail, then a real start
 * on a free port, then a password reset, then shutdown of both services. Start results reach
 * startEvents through the listener, and every service reply reaches responses through the watcher
 * that watchReplies starts once for the class. Each step polls these queues with a timeout, so a
 * missing event fails rather than hangs.
 */
package sw.programme.endecloudserverlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import sw.programme.endecloudserverlauncher.listener.ServiceStartEventListener;
import sw.programme.endecloudserverlauncher.listener.StartServiceActionListener;
import sw.programme.endecloudserverlauncher.manager.EnDeCloudLauncherDataManager;
import sw.programme.endecloudserverlauncher.model.LocalCommandResponseData;
import sw.programme.endecloudserverlauncher.service.LocalCommandResponseService;
import sw.programme.endecloudserverlauncher.util.ProcessUtil;
import sw.programme.endecloudserverlauncher.util.RandomUtil;

/**
 * Starts the stand-in services from the run folder (the working folder, see the pom) as the START
 * SERVICE button does, then sends them local commands as the launcher does and stops them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceLifecycleTest {

    /**
     * Read from LOCALAPPDATA, so the variable must be set for the test run; the lock and pid files
     * are looked for here.
     */
    private static final Path dataDir = Paths.get(System.getenv("LOCALAPPDATA"), "Cipherlab", "EnDeCloud");

    /**
     * Holds either address:port from a successful start or the ErrorCode name of a failed one, so
     * a test compares one string.
     */
    private static final BlockingQueue<String> startEvents = new LinkedBlockingQueue<>();

    private static final BlockingQueue<LocalCommandResponseData> responses = new LinkedBlockingQueue<>();

    private static final ServiceStartEventListener startEventListener = new ServiceStartEventListener() {
        @Override
        public void onInitializingServiceStart() {
        }

        @Override
        public void onServiceStartStarted(String serverAddress, String serverPort) {
            startEvents.add(serverAddress + ":" + serverPort);
        }

        @Override
        public void onServiceStartError(ErrorCode errorCode) {
            startEvents.add(errorCode.name());
        }
    };

    @BeforeAll
    static void watchReplies() throws Exception {
        Files.createDirectories(dataDir);
        // A result of 0 means success; ErrorCode values are all non-zero.
        assertEquals(0, EnDeCloudLauncherDataManager.initialize(dataDir.toString()));
        new LocalCommandResponseService(dataDir, responses::add).initialize();
    }

    @AfterAll
    static void stopLeftServices() {
        // Runs even when a step failed midway, so neither service outlives the class;
        // ProcessHandle.of is empty for a pid that has already exited.
        for (String pidFileName : List.of("edc.pid", "edcf.pid")) {
            String pid = ProcessUtil.getPid(dataDir.resolve(pidFileName).toFile());
            if (pid != null) {
                ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
            }
        }
    }

    @Test
    @Order(1)
    void anEmptyPortIsRejected() throws Exception {
        start("");

        // poll returns null after 5 s without an event, which fails the comparison instead of
        // blocking.
        assertEquals(ErrorCode.INVALID_SERVER_PORT.name(), startEvents.poll(5, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void startServiceStartsBothServicesOnTheGivenAddressAndPort() throws Exception {
        String port;
        // Port 0 lets the system pick a free port; the socket closes at once so the service can
        // bind that port.
        try (ServerSocket freePort = new ServerSocket(0)) {
            port = String.valueOf(freePort.getLocalPort());
        }

        start(port);

        assertEquals("127.0.0.1:" + port, startEvents.poll(5, TimeUnit.SECONDS));
        // Each service shows it is up by holding its own lock file.
        assertTrue(waitForLock("edc.lock", true), "main service holds edc.lock");
        assertTrue(waitForLock("edcf.lock", true), "file service holds edcf.lock");
        assertNotNull(ProcessUtil.getPid(dataDir.resolve("edc.pid").toFile()));
        // Exactly one start event is allowed: a late error within a second fails here.
        assertNull(startEvents.poll(1, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void resetAdminPasswordIsAnsweredByTheMainService() throws Exception {
        // A changed password makes the reset visible: afterwards the file must hold the default
        // again.
        Files.writeString(dataDir.resolve("admin-password.txt"), "changed");

        LocalCommandResponseData response = send("RESET_ADMIN_PASSWORD_TO_DEFAULT");

        assertEquals("OK", response.getStatus());
        assertEquals("admin", Files.readString(dataDir.resolve("admin-password.txt")));
    }

    @Test
    @Order(4)
    void shutdownIsAnsweredOnceAndTheServicesLetGoOfTheirLocks() throws Exception {
        send("SHUTDOWN_SERVICE");
        // send already took one reply, so a second reply within a second breaks the one-reply
        // rule.
        assertNull(responses.poll(1, TimeUnit.SECONDS));
        assertTrue(waitForLock("edc.lock", false), "main service let go of edc.lock");

        // The file service needs its own command; send checks its reply too.
        send("SHUTDOWN_FILE_SERVICE");
        assertTrue(waitForLock("edcf.lock", false), "file service let go of edcf.lock");
    }

    private static void start(String port) {
        JComboBox<String> ipAddrComboBox = new JComboBox<>(new String[] {"127.0.0.1"});
        // Calls the START SERVICE listener directly, with null in place of an ActionEvent, one
        // address and the given port text.
        new StartServiceActionListener(ipAddrComboBox, new JTextField(port), startEventListener).actionPerformed(null);
    }

    /**
     * Sends the command with a fresh batch id and returns its reply, which must carry that id.
     */
    private static LocalCommandResponseData send(String command) throws Exception {
        String batchId = RandomUtil.getRandomString(GeneralDefine.LOCAL_COMMAND_BATCH_ID_LENGTH);
        assertEquals(0, EnDeCloudLauncherDataManager.executeLocalCommand(command, batchId));

        LocalCommandResponseData response = responses.poll(10, TimeUnit.SECONDS);
        assertNotNull(response, "reply to " + command);
        // Both the batch id and the command must match, so a stale reply to an earlier command
        // cannot pass.
        assertEquals(batchId, response.getBatchId());
        assertEquals(command, response.getCommand());
        return response;
    }

    /**
     * Polls up to 100 times at 200 ms, 20 s in all, for the lock file to exist with the wanted
     * held state; a missing file satisfies neither state.
     */
    private static boolean waitForLock(String lockFileName, boolean held) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.exists(dataDir.resolve(lockFileName)) && isHeld(dataDir.resolve(lockFileName)) == held) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    static boolean isHeld(Path lockFile) throws Exception {
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE)) {
            // tryLock returns null while another process holds the lock; a lock taken here is
            // released at once so the service can still take it.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        }
    }
}
