// Stand-in for the server's market data gateway framework: runs a gateway on its own thread, node events through a queue.
package lansaren.ember.service.gateway.marketdata;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.EmberEncoder;
import lansaren.ember.util.ErrorThrottler;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.concurrent.ThreadFactory;

public class MarketDataGatewayProxy implements MarketDataGateway {
    private static final Log LOG = LogFactory.getLog(MarketDataGatewayProxy.class);
    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(256);
    private final EmberDecoder decoder = new EmberDecoder();
    private final MarketDataGateway gateway;
    private final SPSCRingBuffer queue;
    private final Counter errors;
    private final ErrorThrottler errorThrottler;
    private final MessageHandler handler;
    private final WorkerRunner runner;

    public MarketDataGatewayProxy(MarketDataGateway gateway, SPSCRingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy,
                                  CounterFactory counterFactory, ErrorThrottlerManager errorThrottlerManager) {
        this.gateway = gateway;
        this.queue = queue;
        this.errors = counterFactory.newCounter("Errors");
        this.errorThrottler = new ErrorThrottler(errorThrottlerManager);
        this.handler = (type, buffer, offset, length) -> gateway.onNodeStatusEvent((NodeStatusEvent) decoder.decode(type, buffer, offset));
        this.runner = new WorkerRunner(threadFactory, new AbstractWorker() {
            @Override
            public void onOpen() {
                gateway.open();
            }

            @Override
            public int doWork() {
                return MarketDataGatewayProxy.this.doWork();
            }

            @Override
            public void onClose() {
                gateway.close();
            }
        }, idleStrategy);
    }

    @Override
    public void open() {
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
    }

    @Override
    public synchronized void onNodeStatusEvent(NodeStatusEvent event) {
        MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(event);
        int length = encoder.encode(event, buffer, 0);
        if (!queue.write(encoder.getMessageType(), buffer, 0, length)) {
            throw new IllegalStateException("Queue of market data gateway is full");
        }
    }

    /** Delivers queued node events, then lets the gateway work; errors are counted and logged, throttled. */
    @Override
    public int doWork() {
        try {
            return queue.read(handler) + gateway.doWork();
        } catch (RuntimeException e) {
            errors.increment();
            if (errorThrottler.checkLimit()) {
                LOG.error("Market data gateway error: %s").with(e);
            }
            return 0;
        }
    }
}
