// Stand-in for the anvil utility library: runs a worker on its own thread: onOpen, then doWork/idle until closed or deactivated, then onClose.
package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

public class WorkerRunner implements Disposable {

    private final Worker worker;
    private final IdleStrategy idleStrategy;
    private final Consumer<Throwable> errorHandler;
    private final Thread thread;
    private volatile boolean running = true;
    private boolean opened;

    public WorkerRunner(final ThreadFactory threadFactory, final Worker worker) {
        this(threadFactory, worker, new BackoffIdleStrategy(), LoggingExceptionHandler.DEFAULT);
    }

    public WorkerRunner(final ThreadFactory threadFactory, final Worker worker, final IdleStrategy idleStrategy) {
        this(threadFactory, worker, idleStrategy, LoggingExceptionHandler.DEFAULT);
    }

    public WorkerRunner(final ThreadFactory threadFactory, final Worker worker, final IdleStrategy idleStrategy,
                        final Consumer<Throwable> errorHandler) {
        this.worker = worker;
        this.idleStrategy = idleStrategy;
        this.errorHandler = errorHandler;
        this.thread = threadFactory.newThread(this::run);
    }

    @Override
    public synchronized void open() {
        if (!opened) {
            opened = true;
            thread.start();
        }
    }

    @Override
    public synchronized void close() {
        running = false;
        worker.deactivate();
        if (opened && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        try {
            worker.onOpen();
            while (running && worker.active()) {
                try {
                    idleStrategy.idle(worker.doWork());
                } catch (final Throwable e) {
                    errorHandler.accept(e);
                }
            }
        } catch (final Throwable e) {
            errorHandler.accept(e);
        } finally {
            try {
                worker.onClose();
            } catch (final Throwable e) {
                errorHandler.accept(e);
            }
        }
    }
}
