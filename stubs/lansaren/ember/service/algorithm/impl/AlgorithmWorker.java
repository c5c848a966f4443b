// Stand-in for the server's algorithm framework: drains the algorithm's queue and market data into it.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.service.OrderMessageDispatcher;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.function.Consumer;

/** Messages an algorithm has no callback for (risk, positions, service requests) are dropped. */
public class AlgorithmWorker extends AbstractWorker {
    private static final int READ_LIMIT = 256;
    private final EmberDecoder decoder = new EmberDecoder();
    private final MessageHandler handler = this::onMessage;
    private final RingBuffer queue;
    private final Algorithm algorithm;
    private final MarketSupplier marketSupplier;
    private final OrderMessageDispatcher orders;
    private final Consumer<InstrumentMessage> marketConsumer;

    public AlgorithmWorker(RingBuffer queue, Algorithm algorithm, MarketSupplier marketSupplier) {
        this.queue = queue;
        this.algorithm = algorithm;
        this.marketSupplier = marketSupplier;
        this.orders = new OrderMessageDispatcher(algorithm);
        this.marketConsumer = algorithm::onMarketMessage;
    }

    @Override
    public void onOpen() {
        algorithm.open();
        if (marketSupplier != null) {
            marketSupplier.open();
        }
    }

    @Override
    public int doWork() {
        int work = queue.read(handler, READ_LIMIT);
        if (marketSupplier != null) {
            work += marketSupplier.poll(marketConsumer);
        }
        return work;
    }

    @Override
    public void onClose() {
        CloseHelper.close(marketSupplier, algorithm);
    }

    private void onMessage(int type, Buffer buffer, int offset, int length) {
        Object message = decoder.decode(type, buffer, offset);
        if (message instanceof InstrumentUpdate) {
            InstrumentUpdateHandler.dispatch((InstrumentUpdate) message, algorithm);
        } else if (message instanceof SessionStatusEvent) {
            algorithm.onSessionStatusEvent((SessionStatusEvent) message);
        } else if (message instanceof BinaryMessage) {
            algorithm.onBinaryMessage((BinaryMessage) message);
        } else if (message instanceof KillSwitchEvent) {
            algorithm.onKillSwitchEvent((KillSwitchEvent) message);
        } else if (message instanceof TradeApiMessage) {
            orders.dispatch((TradeApiMessage) message);
        } else if (message instanceof NodeStatusEvent) {
            algorithm.onNodeStatusEvent((NodeStatusEvent) message);
        } else if (message instanceof ShutdownRequest) {
            algorithm.onShutdownRequest((ShutdownRequest) message);
        }
    }
}
