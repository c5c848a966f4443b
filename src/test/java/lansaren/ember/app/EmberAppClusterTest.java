/*
 * Runs EmberApp from the sample cluster home in src/main/dist/clusterhome with a temp work folder
 * and waits until the node reports itself leader. It then drives EmberConsoleApp through standard
 * input to submit a market order and looks for its completely filled trade report. Last, it starts
 * a server on the same config with clusterCoordinator set to null and expects a non-zero exit with
 * the matching error.
 */
package lansaren.ember.app;

import lansaren.ember.console.EmberConsoleApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

/** The sample cluster home: the node leads and fills an order; without clusterCoordinator the server refuses to start. */
class EmberAppClusterTest {

    @Test
    void clusterHomeLeadsFillsAndNeedsItsCoordinator(@TempDir Path work) throws Exception {
        // The path is relative, so the test must run with the project folder as its working
        // directory.
        final Path clusterHome = Paths.get("src/main/dist/clusterhome").toAbsolutePath();
        final String[] dirs = {"-Dember.home=" + clusterHome, "-Dember.work=" + work};
        try (ChildJvm server = new ChildJvm(EmberApp.class, dirs)) {
            server.until(".*Cluster EMBER node NODE1 is LEADER.*");
            server.until(".*Node status: LEADER.*");
            try (ChildJvm console = new ChildJvm(EmberConsoleApp.class, dirs)) {
                // input closes standard input after writing, so the console reaches the end of its
                // commands and exits by itself, and stop(false) only waits for that. The final
                // sleep gives the fill time to be printed first.
                console.input("set sourceId CLIENT1\nset symbol BTCUSD\nset side BUY\nset quantity 2\nset orderType MARKET\n" +
                    "set destinationId SIM\nsubmit -f K1\nsleep\n");
                assertEquals(0, console.stop(false), console::output);
                assertTrue(console.output().matches("(?s).*\\{\"\\$type\":\"OrderTradeReportEvent\",[^\n]*\"orderId\":\"K1\"," +
                    "\"orderStatus\":\"COMPLETELY_FILLED\",[^\n]*\"tradeQuantity\":\"2\"}\n.*"), console::output);
            }
            assertEquals(0, server.stop(true), server::output);
        }

        final Path home = Files.createDirectories(work.resolve("nocoordinator"));
        // Includes the sample ember.conf by absolute path and overrides only clusterCoordinator,
        // so the refusal comes from that one setting.
        Files.writeString(home.resolve("ember.conf"), "include file(\"" + clusterHome.resolve("ember.conf") + "\")\nclusterCoordinator = null\n");
        try (ChildJvm refused = new ChildJvm(EmberApp.class, "-Dember.home=" + home)) {
            assertNotEquals(0, refused.stop(false));
            assertTrue(refused.output().contains("Cluster configuration is missing clusterCoordinator stanza"), refused::output);
        }
    }
}
