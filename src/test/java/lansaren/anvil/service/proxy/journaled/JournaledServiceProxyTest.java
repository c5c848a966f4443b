package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.ember.connector.sim.SimTradeConnector;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.EmberServiceProxy;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.engine.EngineTestSupport.RecordingBus;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static lansaren.ember.service.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class JournaledServiceProxyTest {

    @TempDir
    Path dir;

    private EmberServiceProxy start(EmberEngine engine, RecordingBus bus) {
        final SimTradeConnector sim = new SimTradeConnector("SIM", null, null);
        engine.addTradeConnector(sim);
        engine.addMessageBusService(bus);
        final JournalImage journal = new JournalImage(dir, 24, 4, 1 << 20, 1 << 24, System.currentTimeMillis(), true, 0, 0);
        final JournaledServiceProxy proxy = new JournaledServiceProxy(journal, JournalSnapshotSelector.latest(), engine,
            new EmberInvoker<>(), Thread::new, new BackoffIdleStrategy(), Thread::new, new BackoffIdleStrategy(), null, null, null);
        final EmberServiceProxy service = new EmberServiceProxy(proxy, engine, 1000, null);
        sim.setOrderEventHandler(service);
        service.open();
        return service;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void journalIsReplayedOnRestart() throws InterruptedException {
        final RecordingBus bus = new RecordingBus();
        final EmberServiceProxy first = start(newEngine(), bus);
        first.onNewOrderRequest(newOrder("O1", "3", "10"));
        await(() -> bus.messages.stream().anyMatch(m -> m instanceof OrderTradeReportEvent));
        first.close();

        final EmberEngine engine = newEngine();
        final RecordingBus replayBus = new RecordingBus();
        final EmberServiceProxy second = start(engine, replayBus);
        await(() -> {
            final RiskOrder order = engine.find(CLIENT, "O1");
            return order != null && order.getState() == OrderState.COMPLETELY_FILLED;
        });
        second.close();
        assertTrue(replayBus.messages.isEmpty(), "replay sends nothing out: " + replayBus.messages);
    }

    @Test
    void engineRejectIsJournaledOnceAndReplayedSilently() throws InterruptedException {
        final RecordingBus bus = new RecordingBus();
        final EmberServiceProxy first = start(newEngine(), bus);
        first.onCancelOrderRequest(cancel("X1"));
        await(() -> !bus.messages.isEmpty());
        first.close();
        assertEquals(1, bus.messages.size());
        assertTrue(((OrderCancelRejectEvent) bus.messages.get(0)).hasSequence(), "came back through the journal");

        final RecordingBus replayBus = new RecordingBus();
        final EmberServiceProxy second = start(newEngine(), replayBus);
        second.onCancelOrderRequest(cancel("X2"));
        await(() -> !replayBus.messages.isEmpty());
        second.close();
        assertEquals(1, replayBus.messages.size());
        assertEquals("X2", ((OrderCancelRejectEvent) replayBus.messages.get(0)).getOrderId().toString());
    }

    private static MutableOrderCancelRequest cancel(String orderId) {
        final MutableOrderCancelRequest request = new MutableOrderCancelRequest();
        request.setSourceId(CLIENT);
        request.setDestinationId(SIM);
        request.setOrderId(orderId);
        return request;
    }
}
