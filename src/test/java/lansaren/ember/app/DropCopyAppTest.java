/*
 * Writes order events straight into the journal, then runs DropCopyApp as a separate process. The
 * process uses FileDropCopyFactory behind an EventTypeFilterFactory that passes only
 * OrderTradeReportEvent, and the test counts the lines appended to events.txt. The first run must
 * deliver the trades for O1..O3. Two more trades are then written, and a second run must leave
 * exactly five lines, so nothing before the dropCopyFence position is sent again.
 */
package lansaren.ember.app;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.MutableOrderEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** DropCopyApp runs as its own process: filtered events reach the plug-in, and a restart resumes after the fence. */
class DropCopyAppTest {

    @TempDir
    Path home;

    @Test
    void eventsPastTheFenceReachThePluginOnceAcrossRestarts() throws Exception {
        // Backslashes become forward slashes so Windows paths stay valid inside the quoted HOCON
        // strings below.
        final String dir = home.toString().replace('\\', '/');
        Files.write(home.resolve("ember.conf"), Arrays.asList(
                "dropCopyFence = \"" + dir + "/dropcopy.fence\"",
                "dropCopy.FILE { factory = lansaren.ember.app.FileDropCopyFactory, settings.file = \"" + dir + "/events.txt\"",
                "  filter { factory = lansaren.ember.app.EventTypeFilterFactory, settings.types = [OrderTradeReportEvent] } }"));
        // Both ember.home and ember.work point at the temp directory, so the journal writer built
        // from this config is resolved under the same home the child process is started with.
        final Config config = EmberConfig.resolve(ConfigFactory.parseFile(home.resolve("ember.conf").toFile())
                .withFallback(ConfigFactory.parseString("ember.home = \"" + dir + "\", ember.work = \"" + dir + "\"")));

        writeTrades(config, 1, 3);
        runUntil(3);
        writeTrades(config, 4, 5);
        // The filter drops the new-order events, so each trade gives one line. Five lines after
        // the second run means the three from the first run were not delivered twice.
        final List<String> events = runUntil(5);

        // Lines follow journal order, so line i must name order Oi.
        for (int i = 1; i <= 5; i++)
            assertTrue(events.get(i - 1).contains("\"orderId\":\"O" + i + "\""), events.get(i - 1));
    }

    /**
     * Starts the app with -Dember.home and waits up to 30 s for count lines. It then waits one
     * more second so that any surplus line shows up before the exact count is checked. Output is
     * appended to drop-copy.log, which the failure message prints.
     */
    private List<String> runUntil(int count) throws Exception {
        final List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.misc=ALL-UNNAMED",
                "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
                "-Dember.home=" + home, "-cp", System.getProperty("java.class.path"), DropCopyApp.class.getName()));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("drop-copy.log").toFile())).start();
        final Path file = home.resolve("events.txt");
        try {
            final long deadline = System.currentTimeMillis() + 30_000;
            while (lines(file).size() < count && System.currentTimeMillis() < deadline)
                Thread.sleep(100);
            Thread.sleep(1000);
        } finally {
            // destroy asks for normal termination rather than a forced kill, and the assert
            // requires the process to exit within 10 s.
            process.destroy();
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        }
        final List<String> lines = lines(file);
        assertEquals(count, lines.size(), () -> "events in " + file + ", log: " + String.join("\n", lines(home.resolve("drop-copy.log"))));
        return lines;
    }

    /**
     * Returns an empty list until the plug-in has created the file.
     */
    private static List<String> lines(Path file) {
        try {
            return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * For each i, writes an OrderNewEvent and a completely filled OrderTradeReportEvent of
     * quantity 1 at 100. The try-with-resources closes the writer before the app is started.
     */
    private static void writeTrades(Config config, int from, int to) {
        try (EmberBinaryJournalWriter writer = EmberAppHelper.createObjectJournalWriter(config)) {
            for (int i = from; i <= to; i++) {
                writer.write(event(new MutableOrderNewEvent(), "O" + i));
                final MutableOrderTradeReportEvent trade = event(new MutableOrderTradeReportEvent(), "O" + i);
                trade.setTradeQuantity(Decimal64Utils.parse("1"));
                trade.setTradePrice(Decimal64Utils.parse("100"));
                trade.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
                writer.write(trade);
            }
        }
    }

    /**
     * Sets only the fields both event types share. The fixed timestamp 1000 feeds no check.
     */
    private static <E extends MutableOrderEvent> E event(E event, String orderId) {
        event.setSourceId(AlphanumericCodec.encode("SIM"));
        event.setDestinationId(AlphanumericCodec.encode("TRADER"));
        event.setOrderId(orderId);
        event.setTimestamp(1000);
        return event;
    }
}
