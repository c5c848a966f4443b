/*
 * Takes a free port for the TCP message bus and writes a JSON journal with one RiskUpdateRequest
 * for account A1 and symbol BTCUSD. It loads that journal with EmberJournalFromJsonConverter
 * before the server starts. The console then submits orders of 11 and 5: the first must be
 * rejected by MaxOrderSize 10, and the second must fill. A second EmberApp on the same home must
 * then fail on the lock.
 */
package lansaren.ember.app;

import lansaren.ember.journal.EmberJournalFromJsonConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Risk limits loaded into the journal before the start, the console on the TCP bus, and a second start refused by the lock. */
class EmberAppRiskTest {

    @Test
    void orderOverMaxOrderSizeIsRejectedAndOneUnderItFilled(@TempDir Path home) throws Exception {
        final int port;
        // Port 0 lets the OS pick a free port. The socket is closed at once so the server can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The limits follow the order of the riskTables entry, so 10 is MaxOrderSize and 15 is
        // MaxPosition.
        final Path limits = Files.writeString(home.resolve("limits.json"), "{\"messages\":[{\"$type\":\"RiskUpdateRequest\",\"sourceId\":\"ADMIN\"," +
            "\"commands\":[{\"cmdType\":\"INSERT\",\"conditions\":[{\"value\":\"A1\"},{\"value\":\"BTCUSD\"}],\"limits\":[{\"value\":\"10\"},{\"value\":\"15\"}]}]," +
            "\"projection\":\"Account/Symbol\"}]}");
        try (ServerJvm server = new ServerJvm(home, "risk { rejectUnmatchedOrders = false, allowUndefined = [\"Account/Symbol\"]," +
            " riskTables { \"Account/Symbol\" = [MaxOrderSize, MaxPosition] } }\n" +
            "messageBus { factory = lansaren.ember.service.bus.ebit.EbitMessageBusServiceFactory, settings = null, settings { host = localhost, port = " + port + " } }\n")) {
            // The loader must exit with 0 before server.start, so the limits are already in the
            // journal when the server starts.
            try (ChildJvm loader = server.client(EmberJournalFromJsonConverter.class, limits.toString())) {
                assertEquals(0, loader.stop(false), loader::output);
            }
            server.start();
            final String out = server.console("set sourceId CLIENT1", "set account A1", "set symbol BTCUSD", "set side BUY", "set orderType MARKET",
                "set destinationId SIM", "set quantity 11", "submit -f R1", "sleep", "set quantity 5", "submit -f R2", "sleep");
            assertTrue(out.contains("\"orderId\":\"R1\",\"orderStatus\":\"REJECTED\",\"side\":\"BUY\",\"symbol\":\"BTCUSD\"," +
                "\"reason\":\"Risk: Order size 11 exceeds MaxOrderSize limit 10\"}"), out);
            assertTrue(out.matches("(?s).*\\{\"\\$type\":\"OrderTradeReportEvent\",[^\n]*\"orderId\":\"R2\",\"orderStatus\":\"COMPLETELY_FILLED\",.*"), out);

            // Started while the first server still runs in the same home.
            try (ChildJvm second = server.client(EmberApp.class)) {
                assertNotEquals(0, second.stop(false));
                assertTrue(second.output().contains("File is locked by another process"), second::output);
            }
        }
    }
}
