import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the two services that the launcher starts, watches and stops; the real ones are not
 * here. Started with --fsvr-port= it is the main service (edc.*), without it the file service
 * (edcf.*). It listens on --server.address / --server.port, holds the lock on its lock file and
 * keeps its pid file in the data folder (LOCALAPPDATA/Cipherlab/EnDeCloud) while it runs, and
 * answers the local commands that the native stand-in (stubs/native/edcldtm.c) writes for it,
 * in that file's format.
 */
public class StandInService {

    private static final String DEFAULT_ADMIN_PASSWORD = "admin";

    public static void main(String[] args) throws Exception {
        String address = null;
        int port = -1;
        boolean mainService = false;
        for (String arg : args) {
            if (arg.startsWith("--server.address=")) {
                address = arg.substring("--server.address=".length());
            } else if (arg.startsWith("--server.port=")) {
                port = Integer.parseInt(arg.substring("--server.port=".length()));
            } else if (arg.startsWith("--fsvr-port=")) {
                mainService = true;
            }
        }
        String name = mainService ? "edc" : "edcf";
        Path dataDir = Paths.get(System.getenv("LOCALAPPDATA"), "Cipherlab", "EnDeCloud");
        Files.createDirectories(dataDir);
        long startTimeMillis = System.currentTimeMillis();

        Path pidFile = dataDir.resolve(name + ".pid");
        try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
             FileChannel lockChannel = FileChannel.open(dataDir.resolve(name + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = lockChannel.tryLock();
            if (lock == null) {
                return;
            }
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try (Socket socket = serverSocket.accept()) {
                        // nothing is served; the connection is closed
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            Files.writeString(pidFile, ProcessHandle.current().pid() + "\n");

            Path commandFile = dataDir.resolve(name + ".lcmd");
            String lastBatchId = "";
            while (true) {
                Thread.sleep(200);
                String[] command = readRecord(commandFile);
                if (command == null || Long.parseLong(command[3]) < startTimeMillis || command[0].equals(lastBatchId)) {
                    continue;
                }
                lastBatchId = command[0];

                boolean shutdown = command[1].equals(mainService ? "SHUTDOWN_SERVICE" : "SHUTDOWN_FILE_SERVICE");
                String status = shutdown ? "OK" : "SYSTEM_ERROR";
                if (mainService && command[1].equals("RESET_ADMIN_PASSWORD_TO_DEFAULT")) {
                    try {
                        Files.writeString(dataDir.resolve("admin-password.txt"), DEFAULT_ADMIN_PASSWORD);
                        status = "OK";
                    } catch (IOException e) {
                        status = "SYSTEM_ERROR";
                    }
                }
                writeReply(dataDir, name, command[0], command[1], status);
                if (shutdown) {
                    lock.release();
                    break;
                }
            }
        }
        Files.deleteIfExists(pidFile);
    }

    /**
     * The record's five lines, or null when the file is missing or not a whole record.
     */
    private static String[] readRecord(Path file) {
        try {
            String[] lines = Files.readString(file).split("\n");
            if (lines.length != 5 || !checksum(String.join("\n", lines[0], lines[1], lines[2], lines[3]) + "\n").equals(lines[4])) {
                return null;
            }
            Long.parseLong(lines[3]);
            return lines;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static void writeReply(Path dataDir, String name, String batchId, String command, String status) throws IOException {
        String body = String.join("\n", batchId, command, status, String.valueOf(System.currentTimeMillis())) + "\n";
        Path tmpFile = dataDir.resolve(name + "-tmp.lrsp");
        Files.writeString(tmpFile, body + checksum(body) + "\n");
        Files.move(tmpFile, dataDir.resolve(name + ".lrsp"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * FNV-1a 64 of the text's UTF-8 bytes, as 16 hex digits.
     */
    private static String checksum(String text) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash ^= (b & 0xff);
            hash *= 0x100000001b3L;
        }
        return String.format("%016x", hash);
    }
}
