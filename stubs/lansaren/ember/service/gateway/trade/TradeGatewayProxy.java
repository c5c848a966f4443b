// Stand-in for the gateway framework: runs a trade gateway on its own thread; events are queued to it in their binary form.
package lansaren.ember.service.gateway.trade;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.util.buffer.Buffer;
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
import lansaren.ember.message.trade.*;
import lansaren.ember.service.OrderEventDispatcher;

import java.util.concurrent.ThreadFactory;

public class TradeGatewayProxy implements TradeGateway {

    private final TradeGateway gateway;
    private final SPSCRingBuffer queue;
    private final WorkerRunner runner;
    private final Counter failedOffers;
    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(1024);
    private final EmberDecoder decoder = new EmberDecoder();
    private final OrderEventDispatcher<TradeGateway> dispatcher;
    private final MessageHandler handler = this::onQueued;

    public TradeGatewayProxy(TradeGateway gateway, SPSCRingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy,
                             CounterFactory counterFactory) {
        this.gateway = gateway;
        this.queue = queue;
        this.dispatcher = new OrderEventDispatcher<>(gateway);
        this.failedOffers = counterFactory.newCounter("ProxyFailedOffers");
        this.runner = new WorkerRunner(threadFactory, new AbstractWorker() {
            @Override
            public int doWork() {
                return TradeGatewayProxy.this.doWork();
            }
        }, idleStrategy);
    }

    @Override
    public void open() {
        gateway.open();
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
        gateway.close();
    }

    @Override
    public int doWork() {
        return queue.read(handler, 256) + gateway.doWork();
    }

    private void onQueued(int type, Buffer buffer, int offset, int length) {
        Object message = decoder.decode(type, buffer, offset);
        if (message instanceof OrderEvent)
            dispatcher.dispatch((OrderEvent) message);
        else if (message instanceof NodeStatusEvent)
            gateway.onNodeStatusEvent((NodeStatusEvent) message);
        else if (message instanceof ShutdownRequest)
            gateway.onShutdownRequest((ShutdownRequest) message);
    }

    /** Copies the message into the queue, waiting while the queue is full. */
    private synchronized void offer(Object message) {
        MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(message);
        int length = encoder.encode(message, buffer, 0);
        while (!queue.write(encoder.getMessageType(), buffer, 0, length)) {
            failedOffers.increment();
            Thread.yield();
        }
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        offer(event);
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
        offer(request);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        offer(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        offer(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        offer(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        offer(event);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        offer(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        offer(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        offer(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        offer(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        offer(event);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        offer(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        offer(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        offer(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        offer(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        offer(event);
    }
}
