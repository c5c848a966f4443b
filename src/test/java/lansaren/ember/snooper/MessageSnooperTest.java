/*
 * Starts a server JVM and the snooper as its client, then submits orders through the server
 * console. The snooper must print the order's new event and its completely filled trade report as
 * JSON lines. A 3000-order batch then checks that it keeps printing through the last order, and
 * the snooper must exit with code 0 when stopped.
 */
package lansaren.ember.snooper;

import lansaren.ember.app.ChildJvm;
import lansaren.ember.app.ServerJvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessageSnooperTest {

    @Test
    void printsTheServersEventsUntilTerminated(@TempDir Path home) throws Exception {
        try (ServerJvm server = new ServerJvm(home, "").start();
             ChildJvm snooper = server.client(MessageSnooper.class)) {
            // Orders are submitted only after this line, so the snooper is already connecting when
            // the first events are produced.
            snooper.until(".*Connecting to message bus.*");
            // Each set command fills one order field, and submit -f sends order N1 for 2 BTCUSD at
            // market to SIM.
            server.console("set sourceId CLIENT1", "set symbol BTCUSD", "set side BUY", "set quantity 2",
                "set orderType MARKET", "set destinationId SIM", "submit -f N1", "sleep");
            snooper.until("\\{\"\\$type\":\"OrderNewEvent\",\"destinationId\":\"CLIENT1\",[^\n]*\"orderId\":\"N1\",.*");
            snooper.until("\\{\"\\$type\":\"OrderTradeReportEvent\",[^\n]*\"orderId\":\"N1\",\"orderStatus\":\"COMPLETELY_FILLED\".*");
            // 6000 events: at 128 a second the last one would come after the 30 s that until() waits
            server.console("submit -f -n 3000 B", "sleep");
            // The batch of 3000 ends with order B.2999, so its report is the last one to wait for.
            snooper.until("\\{\"\\$type\":\"OrderTradeReportEvent\",[^\n]*\"orderId\":\"B\\.2999\",.*");
            assertEquals(0, snooper.stop(true), snooper::output);
        }
    }
}
