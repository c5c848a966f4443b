/*
 * Starts a server, sends 20 market buy orders of quantity 2 through the console, then runs
 * EmberBackendState as a client of the same home. The test expects it to exit 0 and print each
 * order as completely filled.
 */
package lansaren.ember.backend;

import lansaren.ember.app.ChildJvm;
import lansaren.ember.app.ServerJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmberBackendStateTest {

    @Test
    void printsTheJournalsOrdersWithTheirState(@TempDir Path home) throws Exception {
        try (ServerJvm server = new ServerJvm(home, "").start()) {
            // The final "sleep" keeps the console alive long enough for the fills. "-n 20" sets
            // the count that the last assertion checks.
            server.console("set sourceId CLIENT1", "set symbol BTCUSD", "set side BUY", "set quantity 2", "set orderType MARKET",
                "set destinationId SIM", "submit -f -n 20 B1", "sleep");
            try (ChildJvm backend = server.client(EmberBackendState.class)) {
                assertEquals(0, backend.stop(false), backend::output);
                final String out = backend.output();
                // Order B1 must appear with its source, symbol, side and an executed quantity of
                // 2.
                assertTrue(out.contains("Order{source=CLIENT1, orderId=B1, symbol=BTCUSD, side=BUY, state=COMPLETELY_FILLED, executed=2}"), out);
                // every selected order is printed, not only as many as the cache's minimum size
                assertEquals(20, out.split("state=COMPLETELY_FILLED").length - 1, out);
            }
        }
    }
}
