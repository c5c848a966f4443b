// Stand-in for the anvil service framework: a service thread fed by a multi-producer queue of encoded messages.
package lansaren.anvil.service.proxy;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.cluster.service.ClusteredService;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** The thread opens the service, runs start(), then applies queued messages; closing waits for the queue to drain. */
public abstract class AbstractServiceProxy extends AbstractWorker implements ServiceProxy, MessageHandler {

    protected final ClusteredService service;
    private final RingBuffer queue;
    private final Counter succeeded;
    private final Counter failed;
    private final WorkerRunner runner;
    private volatile boolean closing;
    private volatile boolean drained;

    protected AbstractServiceProxy(RingBuffer queue, ClusteredService service, ThreadFactory threadFactory, IdleStrategy idleStrategy,
                                   Counter succeeded, Counter failed) {
        this.queue = queue;
        this.service = service;
        this.succeeded = succeeded;
        this.failed = failed;
        this.runner = new WorkerRunner(threadFactory, this, idleStrategy);
    }

    @Override
    public boolean offer(int messageType, Buffer buffer, int offset, int length) {
        final boolean result = queue.write(messageType, buffer, offset, length);
        final Counter counter = result ? succeeded : failed;
        if (counter != null)
            counter.increment();
        return result;
    }

    @Override
    public void open() {
        runner.open();
    }

    @Override
    public void onOpen() {
        start();
        service.open();
    }

    /** Runs on the service thread before the service opens. */
    protected void start() {
    }

    @Override
    public int doWork() {
        final int work = queue.read(this) + service.doWork();
        if (closing && work == 0)
            drained = true;
        return work;
    }

    @Override
    public void onClose() {
        service.close();
    }

    @Override
    public void signalToClose() {
        closing = true;
    }

    @Override
    public boolean awaitClose(long timeout, TimeUnit unit) {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!drained && active()) {
            if (System.nanoTime() > deadline)
                return false;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        runner.close();
    }
}
