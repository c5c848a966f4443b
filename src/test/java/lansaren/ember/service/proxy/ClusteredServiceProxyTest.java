package lansaren.ember.service.proxy;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.cluster.Cluster;
import lansaren.cluster.coordinator.local.LocalCoordinatorClient;
import lansaren.ember.connector.sim.SimTradeConnector;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.service.EmberServiceProxy;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.engine.EngineTestSupport.RecordingBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static lansaren.ember.service.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class ClusteredServiceProxyTest {

    @TempDir
    Path dir;

    @Test
    void requestReachesEngineAndJournal() throws InterruptedException {
        final EmberEngine engine = newEngine();
        final RecordingBus bus = new RecordingBus();
        final SimTradeConnector sim = new SimTradeConnector("SIM", null, null);
        engine.addTradeConnector(sim);
        engine.addMessageBusService(bus);

        final Cluster.Context context = new Cluster.Context(AlphanumericCodec.encode("GROUP"), AlphanumericCodec.encode("NODE1"));
        context.setJournal(new JournalImage(dir, 24, 4, 1 << 20, 1 << 24, System.currentTimeMillis(), false, 0, 0));
        context.setSelector(JournalSnapshotSelector.latest());
        context.setService(new ClusteredEmber(engine));
        context.setServiceThreadFactory(Thread::new);
        context.setServiceIdleStrategy(new BackoffIdleStrategy());
        context.setSwapperThreadFactory(Thread::new);
        context.setSwapperIdleStrategy(new BackoffIdleStrategy());
        context.setCoordinatorThreadFactory(Thread::new);
        context.setCoordinatorIdleStrategy(new BackoffIdleStrategy());
        context.setCoordinatorClient(new LocalCoordinatorClient());
        final Cluster cluster = new Cluster(context);
        final EmberServiceProxy service = new EmberServiceProxy(new ClusteredServiceProxy(cluster), engine, 1000, null);
        sim.setOrderEventHandler(service);

        service.open();
        assertEquals(NodeStatus.LEADER, cluster.status());
        service.onNewOrderRequest(newOrder("C1", "1", "5"));
        for (int i = 0; i < 500 && bus.messages.stream().noneMatch(m -> m instanceof OrderTradeReportEvent); i++)
            Thread.sleep(10);
        service.close();

        assertEquals(NodeStatus.LEADER, bus.messages.get(0));
        assertTrue(bus.messages.get(2) instanceof OrderTradeReportEvent, bus.messages.toString());
        final AtomicInteger journaled = new AtomicInteger();
        try (JournalLoader loader = new JournalLoader(dir, JournalSnapshotSelector.latest())) {
            while (loader.read((type, buffer, offset, length) -> journaled.incrementAndGet()) >= 0) {
            }
        }
        assertEquals(4, journaled.get(), "node status, order, ack and fill");
    }
}
