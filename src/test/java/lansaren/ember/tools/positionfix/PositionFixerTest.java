/*
 * Two checks of the position fixer. The first journals three filled buy orders, a correction of
 * the BTCUSD fill and a bust of the ETHUSD fill. It runs the fixer as a client of a server JVM and
 * expects corrections reported and snapshots written for those two positions only. The second
 * loads a snapshot into a SimplifiedPosition for a future with multiplier 50 and checks that
 * realized PnL comes back unchanged.
 */
package lansaren.ember.tools.positionfix;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.ChildJvm;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.ServerJvm;
import lansaren.ember.journal.JournalToolsTest;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.MutableFutureUpdate;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.MutablePositionSnapshot;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.Projection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PositionFixerTest {

    /**
     * One timestamp shared by every journaled message.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    void correctionAndBustChangeTheirPositionsOnly(@TempDir Path home) throws Exception {
        final List<Object> journal = new ArrayList<>();
        trade(journal, "O1", "BTCUSD", "T1", 100);
        trade(journal, "O2", "ETHUSD", "T2", 50);
        trade(journal, "O3", "XRPUSD", "T3", 1);
        // Corrects T1 from 10 at 100 to 10 at 90, so BTCUSD keeps size 10 at a new price.
        final MutableOrderTradeCorrectEvent correct = event(new MutableOrderTradeCorrectEvent(), "O1", "BTCUSD");
        correct.setReferenceEventId("T1");
        correct.setTradeQuantity(Decimal64Utils.fromLong(10));
        correct.setTradePrice(Decimal64Utils.fromLong(90));
        journal.add(correct);
        // Busts T2, so the ETHUSD position drops to size 0; XRPUSD has no later event and needs no
        // fix.
        final MutableOrderTradeCancelEvent bust = event(new MutableOrderTradeCancelEvent(), "O2", "ETHUSD");
        bust.setReferenceEventId("T2");
        journal.add(bust);

        try (ServerJvm server = new ServerJvm(home, "")) {
            final Config config = EmberConfig.resolve(ConfigFactory.parseString("ember.home = \"" + home + "\", ember.work = \"" + home + "\""));
            // The journal is written while the server is stopped, and the server is started only
            // afterwards.
            JournalToolsTest.write(config, journal);
            server.start();
            try (ChildJvm fixer = server.client(PositionFixer.class)) {
                assertEquals(0, fixer.stop(false), fixer::output);
                final String out = fixer.output();
                // Of the three positions, only the corrected and the busted one are counted as
                // needing correction.
                assertTrue(out.contains("Tool found that 2 positions out of 3 will require correction"), out);
                assertTrue(out.contains("CLIENT, NULL, NULL, BTCUSD, 10, 90, 0"), out);
                assertTrue(out.contains("CLIENT, NULL, NULL, ETHUSD, 0,"), out);
            }
            final List<String> snapshots = new ArrayList<>();
            // The journal is reopened after the fixer ran, and each PositionSnapshot found is
            // collected as projection path and size.
            try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config, true)) {
                // The empty loop keeps calling read until it returns false.
                while (reader.read(m -> {
                    if (m instanceof PositionSnapshot)
                        snapshots.add(((PositionSnapshot) m).getProjectionPath() + " " + Decimal64Utils.toString(((PositionSnapshot) m).getSize()));
                }));
            }
            // Exactly two snapshots in this order, sizes 10 and 0, and none for XRPUSD.
            assertEquals(Arrays.asList("Source[CLIENT]/ModuleKey[NULL]/PortfolioKey[NULL]/Symbol[BTCUSD] 10",
                "Source[CLIENT]/ModuleKey[NULL]/PortfolioKey[NULL]/Symbol[ETHUSD] 0"), snapshots);
        }
    }

    @Test
    void snapshotPnLOfAPositionWithMultiplierIsExportedUnchanged() {
        final MutableFutureUpdate future = new MutableFutureUpdate();
        future.setSymbol("ESZ5");
        future.setMultiplier(Decimal64Utils.fromLong(50));
        // The metadata service learns ESZ5 as a future with multiplier 50, and the position is
        // keyed by symbol alone.
        final EngineSecurityMetadataService smd = new EngineSecurityMetadataService(null, 1);
        smd.accept(future);
        final SimplifiedPosition position = new SimplifiedPosition(new ConstProjectionPath(new Projection(ProjectionKey.Symbol), "ESZ5"), smd);
        final MutablePositionSnapshot snapshot = new MutablePositionSnapshot();
        snapshot.setRealizedPnL(Decimal64Utils.fromLong(500));
        position.onPositionSnapshot(snapshot);
        // The 500 loaded from the snapshot is exported as 500, not scaled by the multiplier.
        assertEquals("500", Decimal64Utils.toString(position.toPositionSnapshot().getRealizedPnL()));
    }

    /**
     * Adds an order request, its new event and a completely filled trade report of 10 at the
     * order's limit price.
     */
    private static void trade(List<Object> journal, String orderId, String symbol, String eventId, int price) {
        final MutableOrderNewRequest order = new MutableOrderNewRequest();
        order.setSourceId(AlphanumericCodec.encode("CLIENT"));
        order.setDestinationId(AlphanumericCodec.encode("SIM"));
        order.setOrderId(orderId);
        order.setSymbol(symbol);
        order.setSide(Side.BUY);
        order.setInstrumentType(InstrumentType.FX);
        order.setOrderType(OrderType.LIMIT);
        order.setQuantity(Decimal64Utils.fromLong(10));
        order.setLimitPrice(Decimal64Utils.fromLong(price));
        order.setTimestamp(NOW);
        journal.add(order);
        journal.add(event(new MutableOrderNewEvent(), orderId, symbol));
        final MutableOrderTradeReportEvent trade = event(new MutableOrderTradeReportEvent(), orderId, symbol);
        trade.setEventId(eventId);
        trade.setTradeQuantity(Decimal64Utils.fromLong(10));
        trade.setTradePrice(Decimal64Utils.fromLong(price));
        trade.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
        journal.add(trade);
    }

    /**
     * Sets the fields all order events here share: SIM to CLIENT, buy side and the shared
     * timestamp. The object is returned with the type it was passed in as.
     */
    private static <E extends MutableOrderEvent> E event(E event, String orderId, String symbol) {
        event.setSourceId(AlphanumericCodec.encode("SIM"));
        event.setDestinationId(AlphanumericCodec.encode("CLIENT"));
        event.setOrderId(orderId);
        event.setSymbol(symbol);
        event.setSide(Side.BUY);
        event.setTimestamp(NOW);
        return event;
    }
}
