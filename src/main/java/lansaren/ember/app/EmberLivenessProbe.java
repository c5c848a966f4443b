/*
 * Command-line liveness check that prints OK or ERROR and exits with 0 or 1. The process passes
 * only when the engine's lock file is held and the shared counters file shows a role and a recent
 * heartbeat. A node still in BOOTSTRAP counts as alive regardless of heartbeat age.
 */
package lansaren.ember.app;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.Ref;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.counter.CounterReader;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.service.engine.EmberEngineRoleCounter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class EmberLivenessProbe {
    private static final int PROBE_OK = 0;
    private static final int PROBE_ERROR = 1;
    private static final int TIMEOUT = 15;

    public static void main(String[] args) {
        final long timeout = getTimeout(args);
        final boolean ok = isOk(timeout);
        System.out.println(ok ? "OK" : "ERROR");
        System.exit(ok ? PROBE_OK : PROBE_ERROR);
    }

    @Timestamp
    private static long getTimeout(final String[] args) {
        // The optional first argument is a timeout in whole seconds; a negative or non-numeric
        // value makes parseUnsignedInt throw. With no argument the 15 s default becomes 15000 ms.
        final int timeout = args.length > 0 ? Integer.parseUnsignedInt(args[0]) : TIMEOUT;
        return TimeUnit.SECONDS.toMillis(timeout);
    }

    private static boolean isOk(@Timestamp final long timeout) {
        // The lock file is checked first, so the counters file is read only while the engine
        // process still holds its lock.
        return LockFile.isLocked(EmberAppInfo.LOCK_FILE) && isCounterOk(timeout);
    }

    private static boolean isCounterOk(@Timestamp final long timeout) {
        final Path file = Paths.get(EmberAppInfo.COUNTER_FILE);
        if (Files.exists(file)) {
            try (final CounterReader counters = new CounterReader(EmberAppInfo.COUNTER_FILE)) {
                final Ref<NodeStatus> statusRef = new Ref<>();
                final Ref<Long> heartbeatRef = new Ref<>();
                // Scans every counter by name; if a name appears more than once, the last value
                // seen wins.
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
                    if (status == NodeStatus.BOOTSTRAP) {
                        return true; // Consider that bootstrap is a valid state for liveness probe
                    }
                    final long heartbeat = heartbeatRef.getNonNull();
                    final long now = System.currentTimeMillis();
                    // Heartbeat is compared with wall-clock millis, and the check is strict: with
                    // heartbeat 1000 and timeout 15000, now 15999 passes and 16000 fails.
                    return now < heartbeat + timeout;
                }
            } catch (Throwable e) {
                // Any failure while reading counters is printed and falls through to false, so the
                // probe reports ERROR rather than crashing.
                System.err.println("Exception occurred: " + e);
                e.printStackTrace(System.err);
            }
        }
        return false;
    }
}
