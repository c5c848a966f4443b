/*
 * Decides whether the Ember engine is ready to serve. It is ready when its lock file is held, its
 * role counter reads LEADER, CANDIDATE or FOLLOWER, and its heartbeat counter is at most five
 * seconds old. The decision is used both as a standalone probe command that exits with 0 or 1 and
 * as a blocking wait that polls every five seconds until ready or shut down.
 */
package lansaren.ember.app;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.Ref;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.counter.CounterReader;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.service.engine.EmberEngineRoleCounter;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class EmberReadinessProbe {
    private static final Log LOG = LogFactory.getLog(EmberReadinessProbe.class);
    @Timestamp
    private static final long HEARTBEAT_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    @Duration
    private static final long PROBE_PERIOD = TimeUnit.SECONDS.toMillis(5);

    private static final int PROBE_OK = 0;
    private static final int PROBE_NOT_READY = 1;

    public static void main(final String[] args) {
        final boolean ready = isReady();
        System.out.println(ready ? "OK" : "NOT_READY");
        System.exit(ready ? PROBE_OK : PROBE_NOT_READY);
    }

    /**
     * Returns true once the engine is ready. It returns false if the shutdown signal fires while
     * waiting, since await returning true ends the wait early.
     */
    public static boolean awaitReadiness(final ShutdownSignal signal) {
        while (!isReady()) {
            LOG.info("Awaiting Ember start up...");
            if (signal.await(PROBE_PERIOD, TimeUnit.MILLISECONDS)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isReady() {
        return LockFile.isLocked(EmberAppInfo.LOCK_FILE) && isCounterReady();
    }

    private static boolean isCounterReady() {
        final Path file = Paths.get(EmberAppInfo.COUNTER_FILE);
        if (Files.exists(file)) {
            try (final CounterReader counters = new CounterReader(EmberAppInfo.COUNTER_FILE)) {
                final Ref<NodeStatus> statusRef = new Ref<>();
                final Ref<Long> heartbeatRef = new Ref<>();
                counters.forEach((type, name) -> {
                    if ("Ember.Role".equals(name)) {
                        final long value = counters.getCounterValue(type);
                        final NodeStatus role = EmberEngineRoleCounter.getValue(value);
                        statusRef.set(role);
                    } else if ("Ember.Heartbeat".equals(name)) {
                        final long value = counters.getCounterValue(type);
                        heartbeatRef.set(value);
                    }
                });

                if (statusRef.exists() && heartbeatRef.exists()) {
                    final NodeStatus status = statusRef.getNonNull();
                    // BOOTSTRAP and any other role count as not ready, unlike the liveness probe,
                    // which accepts BOOTSTRAP.
                    if (status == NodeStatus.LEADER || status == NodeStatus.CANDIDATE || status == NodeStatus.FOLLOWER) {
                        final long heartbeat = heartbeatRef.getNonNull();
                        final long now = System.currentTimeMillis();
                        // Inclusive bound: with heartbeat 1000, now 6000 is ready and 6001 is not.
                        return now <= heartbeat + HEARTBEAT_TIMEOUT;
                    }
                }
            } catch (Throwable e) {
                // Read errors are logged to stderr and treated as not ready, so awaitReadiness
                // keeps polling instead of failing.
                System.err.println("Exception occurred: " + e);
                e.printStackTrace(System.err);
            }
        }
        return false;
    }
}
