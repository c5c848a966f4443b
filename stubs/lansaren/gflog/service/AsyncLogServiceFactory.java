// Stand-in for the gflog logging library: a log service whose entries are written by a thread of its own, through a bounded queue.
package lansaren.gflog.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class AsyncLogServiceFactory extends LogServiceFactory {

    private static final Runnable STOP = () -> { };

    private ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private Runnable failedOffersCounter = () -> { };
    private OverflowStrategy overflowStrategy = OverflowStrategy.WAIT;

    public void setThreadFactory(final ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
    }

    public void setFailedOffersCounter(final Runnable failedOffersCounter) {
        this.failedOffersCounter = failedOffersCounter;
    }

    public void setOverflowStrategy(final OverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
    }

    @Override
    public LogService create() {
        final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(64 * 1024);
        final boolean discard = (overflowStrategy == OverflowStrategy.DISCARD);
        final Runnable failed = failedOffersCounter;
        final Thread writer = threadFactory.newThread(() -> {
            try {
                for (Runnable write = queue.take(); write != STOP; write = queue.take()) {
                    write.run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        writer.setDaemon(true);
        writer.start();
        return new LogService() {
            private volatile boolean closed;

            @Override
            public void submit(final Runnable write) {
                if (closed) {
                    super.submit(write);
                } else if (!queue.offer(write)) {
                    if (discard) {
                        failed.run();
                    } else {
                        put(write);
                    }
                }
            }

            @Override
            public synchronized void close() {
                if (!closed) {
                    closed = true;
                    put(STOP);
                    try {
                        writer.join(TimeUnit.SECONDS.toMillis(5));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            private void put(final Runnable write) {
                try {
                    queue.put(write);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }
}
