/*
 * Runs the latency report viewer in a separate JVM on a report file from
 * LatencyReportReaderTest.writeReport, reads the screen up to the last percentile row, then stops
 * it and checks exit code 0 and the printed report tail.
 */
package lansaren.ember.latency;

import lansaren.ember.app.ChildJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LatencyStatAppTest {

    @Test
    void showsTheReportUntilStopped(@TempDir Path dir) throws Exception {
        try (ChildJvm app = new ChildJvm(LatencyStatApp.class, "--", LatencyReportReaderTest.writeReport(dir, 5, 5).toString())) {
            // The first wait ends at the header line and the second at the 100.00 row, so the
            // joined text runs from the header through the last percentile row.
            final String screen = app.until(".*Report Number:.*") + app.until(" +100\\.00 .*");
            assertEquals(0, app.stop(true));
            assertTrue(screen.endsWith("Report Number:       5\nRecord Count:       42\nTime (ms):        2000\n\nPercentile (%)    Value (ns)\n" +
                "     0.00              100\n    50.00              200\n    90.00              300\n    99.00              400\n" +
                "    99.90              500\n    99.99              600\n   100.00              700\n"), screen);
        }
    }
}
