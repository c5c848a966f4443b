// Stand-in for the order service's drop copy framework: filters and transforms events, then runs the drop copy on its own thread through a ring buffer.
package lansaren.ember.service.dropcopy;

import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.bus.client.api.MessageFrames;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.OrderEventDispatcher;
import lansaren.ember.service.OrderEventTransformer;

import java.util.concurrent.ThreadFactory;
import java.util.function.Predicate;

public class DropCopyProxy implements DropCopy {

    private final DropCopy dropCopy;
    private final SPSCRingBuffer queue;
    private final OrderEventTransformer transformer;
    private final Predicate<OrderEvent> filter;
    private final Counter forwarded;
    private final MessageFrames frames = new MessageFrames();
    private final EmberDecoder decoder = new EmberDecoder();
    private final MessageHandler handler;
    private final WorkerRunner runner;
    private volatile boolean running;

    public DropCopyProxy(DropCopy dropCopy, SPSCRingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy, CounterFactory counterFactory,
                         OrderEventTransformer transformer, Predicate<OrderEvent> filter) {
        this.dropCopy = dropCopy;
        this.queue = queue;
        this.transformer = transformer;
        this.filter = filter;
        this.forwarded = counterFactory.newCounter("Forwarded");
        final OrderEventDispatcher<DropCopy> dispatcher = new OrderEventDispatcher<>(dropCopy);
        this.handler = (type, buffer, offset, length) -> {
            final Object event = decoder.decode(type, buffer, offset);
            if (event instanceof OrderEvent)
                dispatcher.dispatch((OrderEvent) event);
        };
        this.runner = new WorkerRunner(threadFactory, new AbstractWorker() {
            @Override
            public int doWork() {
                return queue.read(handler, 64);
            }

            @Override
            public void onClose() {
                queue.read(handler);
            }
        }, idleStrategy);
    }

    @Override
    public synchronized void open() {
        if (running)
            return;
        dropCopy.open();
        running = true;
        runner.open();
    }

    @Override
    public void close() {
        running = false;
        runner.close();
        dropCopy.close();
    }

    /** Queues an event that passes the filter, as the transformer gives it back; waits while the queue is full. */
    private void forward(OrderEvent event) {
        if (!filter.test(event))
            return;
        final OrderEvent result = transformer == null ? event : transformer.transform(event);
        if (result == null)
            return;
        final int length = frames.encode(result);
        final int type = frames.buffer().getInt(0);
        while (!queue.write(type, frames.buffer(), MessageFrames.TYPE_LENGTH, length - MessageFrames.TYPE_LENGTH))
            Thread.yield();
        forwarded.increment();
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        forward(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        forward(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        forward(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        forward(event);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        forward(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        forward(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        forward(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        forward(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        forward(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        forward(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        forward(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        forward(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        forward(event);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        forward(event);
    }
}
