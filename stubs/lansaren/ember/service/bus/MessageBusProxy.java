// Stand-in for the order service's message bus: runs a bus service on its own thread, fed through a ring buffer in binary form.
package lansaren.ember.service.bus;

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
    private final ThreadFactory threadFactory;
    private final IdleStrategy idleStrategy;
    private final Counter overflows;
    private final MessageFrames frames = new MessageFrames();
    private final EmberDecoder decoder = new EmberDecoder();
    private final MessageHandler handler;
    private volatile boolean running;
    private Thread thread;

    public MessageBusProxy(MessageBusService service, RingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy, CounterFactory counterFactory) {
        this.service = service;
        this.queue = queue;
        this.threadFactory = threadFactory;
        this.idleStrategy = idleStrategy;
        this.overflows = counterFactory.newCounter("QueueOverflows");
        this.handler = (type, buffer, offset, length) -> {
            final Object message = decoder.decode(type, buffer, offset);
            if (message != null)
                service.send(message);
        };
    }

    @Override
    public synchronized void open() {
        if (running)
            return;
        service.open();
        running = true;
        thread = threadFactory.newThread(() -> {
            while (running)
                idleStrategy.idle(queue.read(handler, 64));
            queue.read(handler);
        });
        thread.start();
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
        final Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        service.close();
    }
}
