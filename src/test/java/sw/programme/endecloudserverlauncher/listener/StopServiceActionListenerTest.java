/*
 * Stops the services on an empty data folder and checks that the listener hears only the
 * initializing event and then MAIN_PID_NOT_FOUND, with no started or result event.
 */
package sw.programme.endecloudserverlauncher.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sw.programme.endecloudserverlauncher.ErrorCode;

class StopServiceActionListenerTest {

    @Test
    void stoppingWithoutTheMainServicePidFileReportsMainPidNotFound(@TempDir Path dataDir) {
        // Each callback appends its own name, so the list keeps the call order.
        List<String> events = new ArrayList<>();
        ServiceStopEventListener listener = new ServiceStopEventListener() {
            @Override
            public void onInitializingServiceStop() {
                events.add("initializing");
            }

            @Override
            public void onServiceStopStarted() {
                events.add("started");
            }

            @Override
            public void onServiceStopResult(String result) {
                events.add("result");
            }

            @Override
            public void onServiceStopError(ErrorCode errorCode) {
                events.add(errorCode.name());
            }
        };

        // Events are checked right after the call, so they must all be fired before
        // actionPerformed returns.
        new StopServiceActionListener(null, dataDir, listener).actionPerformed(null);

        assertEquals(List.of("initializing", ErrorCode.MAIN_PID_NOT_FOUND.name()), events);
    }
}
