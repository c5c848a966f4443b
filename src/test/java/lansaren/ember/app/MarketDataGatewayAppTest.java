/*
 * Runs the market data gateway app in a child JVM against a temporary home. The home's config
 * points a file-backed timebase at a directory holding one empty stream file, and registers a
 * logging gateway named MDLOG that reads the bbo stream. The test appends JSON message lines to
 * that file until the child's output shows one. It then expects the child to stop with exit code
 * 0.
 */
package lansaren.ember.app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarketDataGatewayAppTest {

    /** The gateway that gateways.marketdata.MDLOG names reads what is appended to its stream while it runs. */
    @Test
    void gatewayLogsTheStreamsLiveMessages(@TempDir Path home) throws Exception {
        // The stream file is home/tb/bbo.txt: the timebase URL is its parent directory, and its
        // base name matches the bbo entry in the gateway's streams list.
        final Path stream = Files.createDirectories(home.resolve("tb")).resolve("bbo.txt");
        Files.createFile(stream);
        Files.write(home.resolve("ember.conf"), Collections.singletonList(
            "timebase { factory = lansaren.ember.service.timebase.TimebaseFactory, settings.url = \"" + stream.getParent().toUri() + "\" }\n" +
            "gateways.marketdata.MDLOG { factory = lansaren.ember.service.gateway.marketdata.sample.LoggingMarketDataGatewayFactory, settings.streams = [bbo] }"));
        // Arguments after "--" reach the app's main, and MDLOG selects the gateways.marketdata
        // section written above.
        try (ChildJvm gateway = new ChildJvm(MarketDataGatewayApp.class, "-Dember.home=" + home, "--", "MDLOG")) {
            // the gateway polls from the moment it is LEADER: append until a message shows up
            for (int i = 0; i < 60 && !gateway.output().contains("LIVE"); i++) {
                // Each pass appends a fresh line stamped with the current time. At most 60 passes
                // run, 500 ms apart, so the loop gives up after about 30 seconds.
                Files.write(stream, Collections.singletonList("{\"time\":" + System.currentTimeMillis() + ",\"type\":\"PackageHeader\",\"symbol\":\"LIVE\"}"),
                    StandardOpenOption.APPEND);
                Thread.sleep(500);
            }
            // Passing gateway::output as the message supplier prints the child's output only when
            // the assertion fails.
            assertTrue(gateway.output().contains("\"symbol\":\"LIVE\""), gateway::output);
            assertEquals(0, gateway.stop(true), gateway::output);
        }
    }
}
