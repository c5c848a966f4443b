/*
 * Writes three counters, Ember.Role 3, Ember.Heartbeat 1,234,567 and Engine.Orders 42, into
 * counters.data in the work folder, then runs EmberStat and SimpleEmberStat as child processes and
 * checks their first screen. EmberStat gets the file and two filters, one literal and one read
 * with @ from a patterns file, so Heartbeat must be left out. SimpleEmberStat finds the file
 * through ember.home and shows all three.
 */
package lansaren.ember.app;

import lansaren.anvil.util.counter.CounterManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The stats redraw until stopped: each runs as its own process; the test reads its first screen. */
class EmberStatTest {

    @TempDir
    Path work;

    private CounterManager counters;

    @BeforeEach
    void writeCounters() {
        counters = new CounterManager(work.resolve("counters.data"), 8);
        counters.newCounter("Ember.Role").set(3);
        counters.newCounter("Ember.Heartbeat").set(1_234_567);
        counters.newCounter("Engine.Orders").set(42);
    }

    @AfterEach
    void close() {
        counters.close();
    }

    /**
     * The screen runs from the title line to the first line starting with "--". The stats redraw
     * until stopped, so stop(true) sends SIGTERM and must see exit code 0.
     */
    private static String firstScreen(ChildJvm stat) throws Exception {
        final String screen = stat.until(".*- Ember Stat") + stat.until("--.*");
        assertEquals(0, stat.stop(true));
        return screen;
    }

    @Test
    void emberStatShowsTheCountersThatItsFiltersMatch() throws Exception {
        final Path patterns = Files.write(work.resolve("patterns.txt"), "Engine.*\n".getBytes());
        try (ChildJvm stat = new ChildJvm(EmberStat.class, "-Dember.home=" + work,
                "--", "-file", work.resolve("counters.data").toString(), "-filter", "Ember.Role", "-filter", "@" + patterns)) {
            final String screen = firstScreen(stat);
            // Slots 0 and 2 appear with slot 1 skipped, so EmberStat numbers counters by slot, not
            // by place in the filtered list.
            assertTrue(screen.contains("\n=========================\n  0:                    3 - Ember.Role\n  2:                   42 - Engine.Orders\n--"), screen);
            assertFalse(screen.contains("Heartbeat"), screen);
        }
    }

    @Test
    void simpleEmberStatShowsEveryCounterOfTheWorkFolder() throws Exception {
        try (ChildJvm stat = new ChildJvm(SimpleEmberStat.class, "-Dember.home=" + work)) {
            final String screen = firstScreen(stat);
            // Values are right-aligned with grouping separators, e.g. 1234567 prints as 1,234,567.
            assertTrue(screen.contains("\n  0:                    3 - Ember.Role\n  1:            1,234,567 - Ember.Heartbeat\n  2:                   42 - Engine.Orders\n--"), screen);
        }
    }
}
