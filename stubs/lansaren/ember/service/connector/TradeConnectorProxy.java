// Stand-in for the order service framework: runs a connector on its own thread behind a queue of encoded messages.
package lansaren.ember.service.connector;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.message.EmberEncoder;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;

import java.util.concurrent.ThreadFactory;

/** A message the queue cannot take raises ServiceOverloadException. */
public final class TradeConnectorProxy implements TradeConnector {

    private final TradeConnector connector;
    private final RingBuffer queue;
    private final TradeConnectorWorker worker;
    private final WorkerRunner runner;
    private final Counter failedOffers;
    private final boolean dma;
    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(1024);

    public TradeConnectorProxy(TradeConnector connector, RingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy,
                               CounterFactory counterFactory, boolean isDMA) {
        this.connector = connector;
        this.queue = queue;
        this.worker = new TradeConnectorWorker(queue, connector);
        this.runner = new WorkerRunner(threadFactory, worker, idleStrategy);
        this.failedOffers = counterFactory.newCounter("InboundFailedOffers");
        this.dma = isDMA;
    }

    public TradeConnectorWorker getWorker() {
        return worker;
    }

    public boolean isDMA() {
        return dma;
    }

    @Override
    public String getName() {
        return connector.getName();
    }

    @Override
    public void open() {
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
    }

    private synchronized void offer(Object message) {
        final MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(message);
        final int length = encoder.encode(message, buffer, 0);
        if (!queue.write(encoder.getMessageType(), buffer, 0, length)) {
            failedOffers.increment();
            throw new ServiceOverloadException("Connector " + getName() + " is overloaded");
        }
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
        offer(request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        offer(request);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        offer(request);
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
        offer(request);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        offer(event);
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
        offer(update);
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        offer(update);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        offer(update);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        offer(update);
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        offer(update);
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        offer(update);
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        offer(update);
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        offer(update);
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        offer(update);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        offer(update);
    }
}
