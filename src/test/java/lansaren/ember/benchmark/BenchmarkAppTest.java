/*
 * Runs the benchmark app in a child JVM. With "clock" it must exit 0 and print a table row for
 * each clock in Clocks.all(). With no arguments it must print its usage heading and exit 255.
 */
package lansaren.ember.benchmark;

import lansaren.clock.Clock;
import lansaren.clock.Clocks;
import lansaren.ember.app.ChildJvm;

import org.junit.jupiter.api.Test;

import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class BenchmarkAppTest {

    @Test
    void measuresEveryClock() throws Exception {
        try (ChildJvm app = new ChildJvm(BenchmarkApp.class, "--", "clock")) {
            assertEquals(0, app.stop(false));
            final String table = app.output();
            // Each row must hold the clock's name padded to 25 characters, Y, the clock's
            // resolution, an integer and a number with three decimals.
            for (Clock clock : Clocks.all())
                assertTrue(Pattern.compile("\\| " + Pattern.quote(String.format("%-25s", clock)) + "\\|     Y     \\| +" + clock.resolution() +
                    " \\| +\\d+ \\| +\\d+\\.\\d{3} \\|\n").matcher(table).find(), table);
            // The System.currentTimeMillis row is fixed at 1000000 in both numeric columns.
            assertTrue(table.contains("| System.currentTimeMillis |     Y     |        1000000 |        1000000 |"), table);
        }
    }

    @Test
    void wantsOneArgument() throws Exception {
        try (ChildJvm app = new ChildJvm(BenchmarkApp.class)) {
            assertEquals(255, app.stop(false));
            assertTrue(app.output().startsWith("Benchmark application\n"));
        }
    }
}
