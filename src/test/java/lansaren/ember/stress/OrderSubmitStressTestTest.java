/*
 * Runs the order stress tool with two clients at rate 10 against a server JVM for about three
 * seconds. It is then stopped and its printed totals are checked: sent within a range, received
 * close to twice sent, no errors and exit code 0.
 */
package lansaren.ember.stress;

import lansaren.ember.app.ChildJvm;
import lansaren.ember.app.ServerJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrderSubmitStressTestTest {

    @Test
    void twoClientsSendAtTheirRateAndGetTheEventsBack(@TempDir Path home) throws Exception {
        try (ServerJvm server = new ServerJvm(home, "").start();
             ChildJvm stress = server.client(OrderSubmitStressTest.class, "-count", "2", "-rate", "10", "-destination", "SIM", "-exchange", "FILL")) {
            // Counting starts once the tool reports slow start enabled; the sleep gives it about
            // three seconds of sending.
            stress.until("Enabled \"slow start\".*");
            Thread.sleep(3000);
            final int exit = stress.stop(true);
            final String out = stress.output();
            // The totals block printed on stop; find fails the test if it is missing.
            final Matcher totals = Pattern.compile("Total sent: +(\\d+)\nTotal got : +(\\d+)\nError count : +(\\d+)\n").matcher(out);
            assertTrue(totals.find(), out);
            final int sent = Integer.parseInt(totals.group(1));
            // Two clients at 10 a second for about 3 seconds give roughly 60, and the 20 to 80
            // band leaves room for slow start and timing.
            assertTrue(sent >= 20 && sent <= 80, out);
            // About two events must come back per sent order, with 8 allowed short; for example,
            // 30 sent needs at least 52 received.
            assertTrue(Integer.parseInt(totals.group(2)) >= 2 * sent - 8, out);
            assertEquals("0", totals.group(3), out);
            assertEquals(0, exit, out);
        }
    }
}
