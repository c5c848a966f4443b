/*
 * All tests in the class share one server JVM, started before the first test and closed after the
 * last, in a static temporary home. Each test runs the console as a separate process, feeding it
 * commands on stdin, and checks the JSON lines it prints.
 */
package lansaren.ember.console;

import lansaren.ember.app.ServerJvm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The console on stdin against a server in its own JVM, as a user runs it. */
class EmberConsoleAppTest {

    /**
     * The directory is static so that it lives as long as the shared server.
     */
    @TempDir
    static Path home;
    static ServerJvm server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerJvm(home, "").start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void submitStatusAndUnknownCommand() throws Exception {
        // "foo" must be rejected, and after "unset symbol" the C3 submit must be refused rather
        // than sent.
        final String out = server.console("set sourceId CLIENT1", "set symbol BTCUSD", "set side BUY", "set quantity 2",
            "set orderType MARKET", "set destinationId SIM", "submit -f C1", "sleep", "status", "sleep", "foo", "unset symbol", "submit -f C3");
        // The fill must go to CLIENT1 from SIM at the fixed price of 50000 for the full quantity
        // of 2.
        assertTrue(out.matches("(?s).*\\{\"\\$type\":\"OrderTradeReportEvent\",\"destinationId\":\"CLIENT1\",\"sourceId\":\"SIM\"," +
            "[^\n]*\"orderId\":\"C1\",\"orderStatus\":\"COMPLETELY_FILLED\",[^\n]*\"tradePrice\":\"50000\",\"tradeQuantity\":\"2\"}\n.*"), out);
        assertTrue(out.matches("(?s).*\\{\"\\$type\":\"OrderStatusEvent\",[^\n]*\"orderId\":\"C1\",\"orderStatus\":\"COMPLETELY_FILLED\".*"), out);
        assertTrue(out.contains("Unknown command: foo"), out);
        assertTrue(out.contains("Please specify symbol") && !out.contains("sent CLIENT1:C3"), out);
    }

    @Test
    void settingsLastUntilTheNextRun() throws Exception {
        // This first run only sets values. The second run, in a new process, sets nothing, yet its
        // order must carry CLIENT2, SELL and 3.
        server.console("set sourceId CLIENT2", "set symbol BTCUSD", "set side SELL", "set quantity 3",
            "set orderType MARKET", "set destinationId SIM");
        final String out = server.console("submit -f C2", "sleep");
        assertTrue(out.matches("(?s).*\\{\"\\$type\":\"OrderTradeReportEvent\",\"destinationId\":\"CLIENT2\",[^\n]*" +
            "\"orderId\":\"C2\",\"orderStatus\":\"COMPLETELY_FILLED\",\"side\":\"SELL\",[^\n]*\"tradeQuantity\":\"3\"}\n.*"), out);
    }
}
