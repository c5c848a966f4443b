/*
 * Plays a running node by holding ember.lock and a counters file with Ember.Role and
 * Ember.Heartbeat. It then runs EmberLivenessProbe or EmberReadinessProbe as separate processes
 * and compares their exit code and last line. set picks the role and the heartbeat's age. The
 * tests show these cases: a 10 s old heartbeat fails readiness only, a 20 s old one also fails
 * liveness unless the argument 60 is given, bootstrap is alive but not ready, and a released lock
 * fails both probes.
 */
package lansaren.ember.app;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterManager;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.service.engine.EmberEngineRoleCounter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The probes run as their own processes against a lock and a counters file that the test holds, as a server would. */
class EmberProbesTest {

    @TempDir
    Path work;

    private LockFile lock;
    private CounterManager counters;
    private Counter role;
    private Counter heartbeat;

    @BeforeEach
    void startNode() {
        lock = new LockFile(work.resolve("ember.lock"));
        counters = new CounterManager(work.resolve("counters.data"), 8);
        role = counters.newCounter("Ember.Role");
        heartbeat = counters.newCounter("Ember.Heartbeat");
    }

    @AfterEach
    void stopNode() {
        counters.close();
        // stoppedNodeFailsBoth closes the lock itself and clears the field, so the null check
        // prevents a second close.
        if (lock != null)
            lock.close();
    }

    @Test
    void runningLeaderIsAliveAndReady() throws Exception {
        set(NodeStatus.LEADER, 0);
        assertEquals("0 OK", probe("EmberLivenessProbe"));
        assertEquals("0 OK", probe("EmberReadinessProbe"));
    }

    @Test
    void staleHeartbeatFailsReadinessFirstThenLiveness() throws Exception {
        set(NodeStatus.FOLLOWER, 10_000);
        assertEquals("0 OK", probe("EmberLivenessProbe"));
        assertEquals("1 NOT_READY", probe("EmberReadinessProbe"));

        set(NodeStatus.FOLLOWER, 20_000);
        assertEquals("1 ERROR", probe("EmberLivenessProbe"));
        // With the extra argument 60, the same 20 s old heartbeat passes liveness.
        assertEquals("0 OK", probe("EmberLivenessProbe", "60"));
    }

    @Test
    void bootstrapIsAliveButNotReady() throws Exception {
        set(NodeStatus.BOOTSTRAP, 60_000);
        assertEquals("0 OK", probe("EmberLivenessProbe"));
        assertEquals("1 NOT_READY", probe("EmberReadinessProbe"));
    }

    @Test
    void stoppedNodeFailsBoth() throws Exception {
        set(NodeStatus.LEADER, 0);
        // Releasing the lock makes the node look stopped to the probes, even though the counters
        // still show a fresh leader.
        lock.close();
        lock = null;
        assertEquals("1 ERROR", probe("EmberLivenessProbe"));
        assertEquals("1 NOT_READY", probe("EmberReadinessProbe"));
    }

    /**
     * Counts up from 0 to the first raw value that EmberEngineRoleCounter decodes to status, so
     * the test does not depend on the encoding. Some non-negative value must decode to status, or
     * the loop never ends. The heartbeat is a wall-clock time in milliseconds: for example, age
     * 10_000 stores a time 10 s in the past.
     */
    private void set(NodeStatus status, long age) {
        long value = 0;
        while (EmberEngineRoleCounter.getValue(value) != status)
            value++;
        role.setOrdered(value);
        heartbeat.setOrdered(System.currentTimeMillis() - age);
    }

    /** @return the exit code and the last line printed */
    private String probe(String name, String... args) throws Exception {
        final List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
                "-Dember.home=" + work, "-cp", System.getProperty("java.class.path"), "lansaren.ember.app." + name));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readAllBytes blocks until the probe closes its output, so waitFor returns right after.
        // The output is trimmed, and only its last line is kept as the probe's verdict.
        final String[] lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\\R");
        return process.waitFor() + " " + lines[lines.length - 1];
    }
}
