// Stand-in for the order service's message bus: runs a bus service on its own thread, fed through a ring buffer in binary form.
package lansaren.ember.service.bus;

import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.bus.client.api.MessageFrames;
import lansaren.ember.message.EmberDecoder;

import java.util.concurrent.ThreadFactory;

public class MessageBusProxy implements MessageBusService {

    private final MessageBusService service;
    private final RingBuffer queue;
    private final Counter overflows;
    private final MessageFrames frames = new MessageFrames();
    private final EmberDecoder decoder = new EmberDecoder();
    private final MessageHandler handler;
    private final WorkerRunner runner;
    private volatile boolean running;

    public MessageBusProxy(MessageBusService service, RingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy, CounterFactory counterFactory) {
        this.service = service;
        this.queue = queue;
        this.overflows = counterFactory.newCounter("QueueOverflows");
        this.handler = (type, buffer, offset, length) -> {
            final Object message = decoder.decode(type, buffer, offset);
            if (message != null)
                service.send(message);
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
        service.open();
        running = true;
        runner.open();
    }

    /** Queues the message; waits while the queue is full. */
    @Override
    public synchronized void send(Object message) {
        final int length = frames.encode(message);
        final int type = frames.buffer().getInt(0);
        if (!queue.write(type, frames.buffer(), MessageFrames.TYPE_LENGTH, length - MessageFrames.TYPE_LENGTH)) {
            overflows.increment();
            while (running && !queue.write(type, frames.buffer(), MessageFrames.TYPE_LENGTH, length - MessageFrames.TYPE_LENGTH))
                Thread.yield();
        }
    }

    @Override
    public void close() {
        running = false;
        runner.close();
        service.close();
    }
}
