/*
 * Writes a binary journal into a temporary work directory, then runs a warehouse unit over it with
 * file loaders for messages and for orders. The first pass must write every message and each
 * closed order, make at least one hard commit and move the fence past partition 0. A second pass
 * over the same journal and fence must add no message lines.
 */
package lansaren.ember.data.warehouse;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.journal.compaction.JournalFence;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.trade.*;
import lansaren.ember.util.ConfigUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A non-live unit loads a traded journal: messages and closed orders reach the loaders, the fence moves with a hard commit only. */
class EmberWarehouseUnitTest {

    @TempDir
    Path work;

    @Test
    void passLoadsMessagesAndClosedOrdersCommitsAndMovesFence() throws Exception {
        final Config config = config();
        try (EmberBinaryJournalWriter writer = EmberAppHelper.createObjectJournalWriter(config)) {
            // Each order writes three messages (request, new event and trade report), so the 20
            // orders give 60. R1's request and reject bring the total to 62, the expected line
            // count.
            for (int i = 1; i <= 20; i++) {
                writer.write(request("O" + i));
                writer.write(event(new MutableOrderNewEvent(), "O" + i));
                final MutableOrderTradeReportEvent trade = event(new MutableOrderTradeReportEvent(), "O" + i);
                // Even orders trade the full requested 10 and are completely filled. Odd orders
                // trade 5 and stay partially filled, so the closed orders are the 10 even ones
                // plus rejected R1, making 11.
                final long quantity = Decimal64Utils.parse(i % 2 == 0 ? "10" : "5");
                trade.setTradeQuantity(quantity);
                trade.setTradePrice(Decimal64Utils.parse("100"));
                trade.setCumulativeQuantity(quantity);
                trade.setOrderStatus(i % 2 == 0 ? OrderStatus.COMPLETELY_FILLED : OrderStatus.PARTIALLY_FILLED);
                writer.write(trade);
            }
            writer.write(request("R1"));
            final MutableOrderRejectEvent reject = event(new MutableOrderRejectEvent(), "R1");
            reject.setReason("Quantity must be positive");
            writer.write(reject);
        }

        runPass(config);
        final List<String> messages = Files.readAllLines(work.resolve("messages.txt"));
        final List<String> orders = Files.readAllLines(work.resolve("orders.txt"));
        assertEquals(62, messages.size());
        assertEquals(11, orders.size());
        // O2 is the first order that closes, and R1's reject, written last, ends the file.
        assertTrue(orders.get(0).contains("O2"), orders.get(0));
        assertTrue(orders.get(10).contains("Quantity must be positive"), orders.get(10));
        assertTrue(FileDataLoaderFactory.HARD_COMMITS.get() > 0);
        try (JournalFence fence = JournalFence.createExisting(work.resolve("unit.fence"), true)) {
            assertTrue(fence.partition() > 0, "fence moved");
        }

        // The unit reopens with the fence left by the first pass.
        runPass(config);
        assertEquals(62, Files.readAllLines(work.resolve("messages.txt")).size(), "a second pass adds nothing already stored");
    }

    private static void runPass(Config config) {
        // The bean comes from the warehouse.TEST section, and conclude runs before the unit is
        // opened.
        final EmberWarehouseDef def = ConfigUtil.createBean(config, "warehouse.TEST", EmberWarehouseDef.class);
        def.conclude();
        try (EmberWarehouseUnit unit = EmberWarehouseUnit.open(config, def)) {
            // This loop ends only when work returns ACTION_DONE; the test relies on the non-live
            // unit doing so after the journal is read.
            while (unit.work() != EmberWarehouseUnit.ACTION_DONE) {
                // read on
            }
        }
    }

    private Config config() {
        // Backslashes become slashes because backslash is an escape character in HOCON quoted
        // strings.
        final String dir = work.toString().replace('\\', '/');
        // The journal's segment and partition sizes are kept small for the 62 messages written
        // here.
        final Config config = EmberConfig.resolve(ConfigFactory.parseString(
                "ember.home = \"" + dir + "\", ember.work = \"" + dir + "\"\n" +
                "journal { segmentSize = 256, partitionSize = 1024 }\n" +
                "warehouse.TEST {\n" +
                "  live = false, raw = true, commitPeriod = 1h, fence = \"" + dir + "/unit.fence\", fenceWindow = 1\n" +
                "  messages = [{ filter { factory = lansaren.ember.data.warehouse.filter.DefaultMessageDataFilterFactory, settings {} },\n" +
                "                loader { factory = lansaren.ember.data.warehouse.FileDataLoaderFactory, settings.file = \"" + dir + "/messages.txt\" } }]\n" +
                "  orders = [{ filter { factory = lansaren.ember.data.warehouse.filter.DefaultOrderDataFilterFactory, settings {} },\n" +
                "              loader { factory = lansaren.ember.data.warehouse.FileDataLoaderFactory, settings.file = \"" + dir + "/orders.txt\" } }]\n" +
                "}"));
        ConfigUtil.init(config);
        return config;
    }

    private static MutableOrderNewRequest request(String orderId) {
        final MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setSourceId(AlphanumericCodec.encode("TRADER"));
        request.setDestinationId(AlphanumericCodec.encode("SIM"));
        request.setOrderId(orderId);
        request.setSide(Side.BUY);
        request.setQuantity(Decimal64Utils.parse("10"));
        request.setSymbol("BTCUSD");
        request.setOrderType(OrderType.MARKET);
        request.setTimestamp(1000);
        return request;
    }

    /**
     * Sets the fields shared by every order event and returns the same instance typed as given, so
     * callers can go on setting subtype fields.
     */
    private static <E extends MutableOrderEvent> E event(E event, String orderId) {
        event.setSourceId(AlphanumericCodec.encode("SIM"));
        event.setDestinationId(AlphanumericCodec.encode("TRADER"));
        event.setOrderId(orderId);
        event.setTimestamp(1000);
        return event;
    }
}
