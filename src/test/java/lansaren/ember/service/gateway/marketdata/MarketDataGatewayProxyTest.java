package lansaren.ember.service.gateway.marketdata;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.delay.LinearDelay;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarketDataGatewayProxyTest {
    @TempDir
    Path dir;

    /** The gateway polls only once the queued LEADER event reached it, and sees messages appended after that. */
    @Test
    void leaderGatewayReadsAppendedMessages() throws Exception {
        Path stream = dir.resolve("bbo.txt");
        Files.write(stream, Collections.singletonList("{\"time\":1000,\"type\":\"PackageHeader\",\"symbol\":\"OLD\"}"));
        List<String> symbols = new ArrayList<>();
        try (DXTickDB db = TickDBFactory.openFromUrl(dir.toUri().toString(), true)) {
            CachedEpochClock clock = new CachedEpochClock();
            TimeBaseMessagePollerFactory pollers = new TimeBaseMessagePollerFactory(clock, new LinearDelay(10, 100, 10), db, "MD");
            MarketSupplier poller = pollers.create(Collections.singletonList("bbo"), null);
            MarketDataGateway gateway = new MarketDataGateway() {
                private boolean leader;

                @Override
                public int doWork() {
                    return leader ? poller.poll(message -> symbols.add(message.getSymbol().toString())) : 0;
                }

                @Override
                public void onNodeStatusEvent(NodeStatusEvent event) {
                    leader = event.getNodeStatus() == NodeStatus.LEADER;
                    poller.open();
                }

                @Override
                public void open() {
                }

                @Override
                public void close() {
                }
            };
            MarketDataGatewayProxy proxy = new MarketDataGatewayProxy(gateway, new SPSCRingBuffer(64 * 1024), Thread::new,
                new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, new ErrorThrottlerManager());
            assertEquals(0, proxy.doWork());
            MutableNodeStatusEvent event = new MutableNodeStatusEvent();
            event.setNodeStatus(NodeStatus.LEADER);
            proxy.onNodeStatusEvent(event);
            proxy.doWork();
            Files.write(stream, Collections.singletonList("{\"time\":" + (clock.time() + 1) + ",\"type\":\"PackageHeader\",\"symbol\":\"NEW\"}"),
                StandardOpenOption.APPEND);
            proxy.doWork();
        }
        assertEquals(Collections.singletonList("NEW"), symbols);
    }
}
