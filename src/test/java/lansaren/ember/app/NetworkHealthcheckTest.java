/*
 * Drives a NetworkHealthcheck with node status events and probes its TCP port from the test over
 * loopback. The expected behaviour is no listener while FOLLOWER, then each connection accepted
 * and closed at once after LEADER, and no listener after close. The accept count is read back from
 * the counters file that the healthcheck shares with a CounterReader.
 */
package lansaren.ember.app;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.counter.CounterManager;
import lansaren.anvil.util.counter.CounterReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkHealthcheckTest {

    @TempDir
    Path work;

    @Test
    void listensOnlyOnceLeaderAndCountsAccepts() throws Exception {
        // freePort returns a port that was free on loopback just before the healthcheck is built.
        final int port = freePort();
        try (CounterManager counters = new CounterManager(work.resolve("counters.data"), 8)) {
            final NetworkHealthcheck healthcheck = new NetworkHealthcheck("127.0.0.1", port, 4, Thread::new, counters);
            healthcheck.open();
            healthcheck.onNodeStatusEvent(event(NodeStatus.FOLLOWER));
            // The pause gives time for a listener to appear if FOLLOWER opened one, so the failed
            // probe that follows is meaningful.
            Thread.sleep(200);
            assertFalse(accepted(port));

            healthcheck.onNodeStatusEvent(event(NodeStatus.LEADER));
            // Listening begins asynchronously after LEADER, so the first probe is retried for up
            // to 5 seconds. The second probe must then succeed at once, which makes two accepts in
            // all, as the counter check expects.
            assertTrue(await(() -> accepted(port)));
            assertTrue(accepted(port));
            // The counter is also updated off the test thread, so it is polled until it reads
            // exactly 2.
            assertTrue(await(() -> counters(work).get("NetworkHealthcheck.accepts") == 2L));

            healthcheck.close();
            // After close a connect is refused; the IOException makes accepted return false.
            assertFalse(accepted(port));
        }
    }

    private static MutableNodeStatusEvent event(NodeStatus status) {
        final MutableNodeStatusEvent event = new MutableNodeStatusEvent();
        event.setNodeStatus(status);
        return event;
    }

    /** @return true when a connection is accepted and at once closed by the other side */
    private static boolean accepted(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // read returns -1 only at end of stream, that is, when the peer closed without sending
            // anything. A data byte, or an IOException from connect or read, counts as not
            // accepted.
            return socket.getInputStream().read() == -1;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms. It returns false only once the 5000 ms deadline has passed with the
        // condition still false.
        final long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    private static Map<String, Long> counters(Path work) {
        final Map<String, Long> values = new HashMap<>();
        try (CounterReader reader = new CounterReader(work.resolve("counters.data"))) {
            // Maps each counter's label to its current value; a repeated label keeps the value
            // read last.
            reader.forEach((id, label) -> values.put(label, reader.getCounterValue(id)));
        }
        return values;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket is closed on return, so the port is released for
        // the healthcheck.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
